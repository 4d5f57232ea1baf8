/*
 * Carries an alpha edit's q and r, plus the sending editor.
 */
import java.util.EventObject;

class AlphaChangedEvent extends EventObject
{
	public int q, r;
	public AlphaChangedEvent(Object source, int q, int r)
	{
		super(source);
		this.q = q;
		this.r = r;
	}
}
