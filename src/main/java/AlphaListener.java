/*
 * Callback interface that alpha editors notify on each alpha change.
 */
import java.util.EventListener;

interface AlphaListener extends EventListener
{
    public void onAlphaChanged(AlphaChangedEvent evt);
}
