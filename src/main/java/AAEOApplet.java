/*
 * Lays out two alpha editors and a "Symmetric" checkbox in a bottom panel, with the pattern label
 * filling the centre, either as an applet or inside a frame built by main. Each editor change
 * calls onAlphaChanged, which passes X's alpha to the pattern for both axes, unless the Y editor
 * is enabled, in which case Y gets its own alpha. Ticking the checkbox disables the Y editor and
 * pushes alpha again. init must build the GUI before wiring events and pushing alpha, since both
 * use the created fields.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import javax.imageio.metadata.IIOMetadataNode;
import javax.swing.JApplet;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class AAEOApplet extends JApplet implements AlphaListener
{
	private JPanel alphaPanel;
	protected AAEOLabel pattern;
	private AlphaEOEditor alphaX;
	private AlphaEOEditor alphaY;
	private JCheckBox symmetricCheckBox;

	private Dimension dockedSize;

	public void init() 
	{

		try 
		{
			// On failure the default look and feel stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} 
		catch (ClassNotFoundException | InstantiationException
				| IllegalAccessException | UnsupportedLookAndFeelException e) {}

		setupGUI();
		setupEvents();
		
		resize(800, 500);
		// Initial push so the pattern is drawn before any edit; the event argument is not read.
		onAlphaChanged(null);
	} 

	public boolean isAppletDragStart(MouseEvent e)
	{
		// A drag starts only on a mouse-dragged event with Shift held.
		if (e.getID() != MouseEvent.MOUSE_DRAGGED || !e.isShiftDown()) return false;
		return true;
	}
	
	public void appletRestored()
	{
		// Restores the size recorded by appletDragStarted.
		setSize(dockedSize);		
	}
	
	public void appletDragStarted()
	{
		// Walks up the parent chain and changes only the nearest enclosing Frame.
		dockedSize = getSize();
		Container container = getParent();
		while (container != null)
		{
			if (container instanceof Frame)
			{
				final Frame frame = (Frame)container;
				frame.setTitle("AA Bitmaps");
				frame.setResizable(true);
				frame.setUndecorated(false);
				break;
			}
			container = container.getParent();
		}

	}
	
	private void setupGUI()
	{
		alphaPanel = new JPanel();
		add(alphaPanel, BorderLayout.SOUTH);

		symmetricCheckBox = new JCheckBox("Symmetric", false);
		alphaPanel.add(symmetricCheckBox);

		// The X editor accepts q up to 10000 and the Y editor up to 4000.
		alphaX = new AlphaEOEditor(10000);
		alphaX.addAlphaListener(this);
		alphaPanel.add(new JLabel(" X: "));
		alphaPanel.add(alphaX);

		alphaY = new AlphaEOEditor(4000);
		alphaY.addAlphaListener(this);
		alphaPanel.add(new JLabel(" Y: "));
		alphaPanel.add(alphaY);

		pattern = new AAEOLabel();
        add(pattern, BorderLayout.CENTER);
	}

	/**
	 * Returns the first child whose name matches ignoring case; otherwise it appends a new child
	 * with that name and returns it.
	 */
	private static IIOMetadataNode getNode(IIOMetadataNode rootNode, String nodeName) 
	{
		int nNodes = rootNode.getLength();
		for (int i = 0; i < nNodes; i++) {
			if (rootNode.item(i).getNodeName().compareToIgnoreCase(nodeName) == 0) {
				return((IIOMetadataNode) rootNode.item(i));
			}
		}
		IIOMetadataNode node = new IIOMetadataNode(nodeName);
		rootNode.appendChild(node);
		return(node);
	}


	private void setupEvents()
	{
		symmetricCheckBox.addItemListener(new ItemListener(){

			@Override
			public void itemStateChanged(ItemEvent e) {
				// While checked, Y is disabled, so onAlphaChanged reuses X's alpha for Y.
				alphaY.setEnabled(e.getStateChange() != ItemEvent.SELECTED);
				onAlphaChanged(null);
			}
		});
	}

	public static void main(String[] args)
	{
		final AAEOApplet aa = new AAEOApplet();

		final JFrame frame = new JFrame("AA Bitmaps");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		frame.add(aa, BorderLayout.CENTER);

		frame.setSize(1000,600);

		// No applet container calls init here, so it runs before the frame is shown.
		aa.init();
		
		frame.setVisible(true);

	}

	@Override
	public void onAlphaChanged(AlphaChangedEvent evt) {
		// The editor's isEnabled reports its q spinner's state, which the checkbox toggles.
		Point y = alphaY.isEnabled() ? alphaY.getAlpha() : alphaX.getAlpha();
		pattern.setAlpha(alphaX.getAlpha(), y);
	}

}
