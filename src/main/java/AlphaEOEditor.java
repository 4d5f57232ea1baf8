import java.awt.Color;
import java.awt.Point;
import java.util.regex.Pattern;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;

/**
 * Keeps 0 <= r < q <= maxq. q, r and the levels text are three views of one alpha; editing any one
 * updates the others.
 */
public class AlphaEOEditor extends JPanel 
/*
 * Alpha Editor offers an integer pair which defines an "alpha" value.
 * This has many rules for q r pairs and such.
 */
{
	protected JSpinner qSpinner, rSpinner; // The q integer and r integer
	protected int maxq, maxr;              // Maximum value of q and r
	protected int q = 209,	r = 56;			   // Don't care initial values
	protected JTextField levelsTextField;
	protected String levelsText = "2223";
	protected Pattern levelsPattern; // (regular expression symbolizing the levels string)

	public AlphaEOEditor(int maxq)
	{
		// Accepts single digits, or numbers of two or more digits in parentheses with no leading
		// zero. It also matches the empty string.
		levelsPattern = Pattern.compile("(([0-9]|([(][1-9][0-9]+[)])))*");
		this.maxq = maxq;  // Define a maximum value for q
		maxr = maxq - 1;
		setupGUI();
		setupEvents();
	}

	public Point getAlpha() { return new Point(q,r); }

	public boolean setAlpha(int q, int r)
	{
		// Out-of-range input changes nothing and returns false.
		if (q >= 0 && r >= 0 && q > r && q <= maxq)
		{
			setq(q);
			((SpinnerNumberModel)(rSpinner.getModel())).setMaximum(q-1);
			setr(r);
			setlevels(q,r);
			return true;
		}
		else return false;
	}

	private void setupGUI()
	{
		qSpinner = new JSpinner(new SpinnerNumberModel(q, 2, maxq, 1));
		rSpinner = new JSpinner(new SpinnerNumberModel(r, 0, q-1, 1)); // Would set maximum to maxr if we could...
		((JSpinner.DefaultEditor)qSpinner.getEditor()).getTextField().setColumns(3);
		((JSpinner.DefaultEditor)rSpinner.getEditor()).getTextField().setColumns(3);
		((JSpinner.DefaultEditor)qSpinner.getEditor()).getTextField().setHorizontalAlignment(JTextField.RIGHT);
		((JSpinner.DefaultEditor)rSpinner.getEditor()).getTextField().setHorizontalAlignment(JTextField.RIGHT);
		add(new JLabel("q:"));
		add(qSpinner);
		add(new JLabel(" r:"));
		add(rSpinner);
		levelsTextField = new JTextField(levelsText);
		levelsTextField.setColumns(6);
		add(new JLabel(" Levels:"));
		add(levelsTextField);
	}

	private void setq(int v)
	{
		// The field is set before the spinner, so the change listener sees no difference and does
		// not fire again.
		q = v;
		qSpinner.setValue(q);
	}

	private void setr(int v)
	{
		r = v;
		rSpinner.setValue(r);
	}

	private void setlevels(int q, int r)
	{
		StringBuilder txt = new StringBuilder();
		int e = r;
		int o = q - r;
		while (e * o != 0) // While neither operand is 0
		{
			// Euclid algorithm, applied locally
			int l = o / e;  // Current max run length
			// For q = 15, r = 4 the runs are 2 then 3, giving the text "23".
			o = ((l & 1) == 0) ? o % e : e - o % e; // even, odd
			e -= o;
			// Runs of 10 or more are put in parentheses so convertLevels can tell them apart from
			// consecutive digits.
			if (l < 10) txt.append(l);
			else txt.append("(").append(l).append(")");
		}
		levelsText = txt.toString();

		levelsTextField.setText(levelsText);
		levelsTextField.setForeground(Color.black);
	}

	Runnable onLevelsChanged = new Runnable()
	{
		@Override
		public void run()
		{
			// Edits are queued one per keystroke; only the last one queued parses the text.
			levelsEditsCount--;
			if (levelsEditsCount == 0) // This was the last queued offering
				// Don't examine anything prior to the last keystroke,
				// they both throw exceptions and cause scrolling and jitter.
			{
				String txt = levelsTextField.getText();
				levelsText = txt;

				if (!levelsPattern.matcher(txt).matches())
				{
					levelsTextField.setForeground(Color.red);
				}
				else if (convertLevels(levelsText))
				{ // Indicate good
					levelsTextField.setForeground(Color.black);
					System.out.println("Alpha changed to [" + levelsText + "]");
					fireAlphaChangedEvent(new AlphaChangedEvent(AlphaEOEditor.this, q, r));
				}
				else levelsTextField.setForeground(Color.red);
			}
		}
	};

	private void setupEvents()
	{
		qSpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e) 
			{
				if (q != (Integer)(qSpinner.getValue()))
				{
					// qSpinner is last one edited
					q = (Integer)(qSpinner.getValue());
					System.out.println("****** q changed to " + q);

					// When q drops to r or below, r is clamped. The r listener then updates r and
					// fires its own event before this one fires.
					if (r >= q) rSpinner.setValue(q -1); // Clamp value and show
					((SpinnerNumberModel)(rSpinner.getModel())).setMaximum(q -1);

					setlevels(q,r);

					// Notify caller
					fireAlphaChangedEvent(new AlphaChangedEvent(AlphaEOEditor.this, q, r));
				}
			}
		});

		rSpinner.addChangeListener(new ChangeListener()
		{
			public void stateChanged(ChangeEvent e) 
			{ // rSpinner is last one edited
				if (r != (Integer)(rSpinner.getValue()))
				{
					r = (Integer)(rSpinner.getValue());
					System.out.println("****** r changed to " + r);

					setlevels(q,r);

					// Notify caller
					fireAlphaChangedEvent(new AlphaChangedEvent(AlphaEOEditor.this, q, r));
				}
			}
		});

		levelsTextField.getDocument().addDocumentListener(new DocumentListener()
		{
			@Override
			public void changedUpdate(DocumentEvent e /* not even called */) {}

			@Override
			public void removeUpdate (DocumentEvent e) {
				String txt = levelsTextField.getText();
				// Skips text the code itself just set and empty text, so setlevels' setText does
				// not re-parse.
				if (txt.equals(levelsText)) return;
				if (txt.equals("")) return;
				levelsEditsCount++;
				SwingUtilities.invokeLater(onLevelsChanged);
			}

			@Override
			public void insertUpdate (DocumentEvent e) {
				String txt = levelsTextField.getText();
				if (txt.equals(levelsText)) return;
				if (txt.equals("")) return;
				levelsEditsCount++;
				SwingUtilities.invokeLater(onLevelsChanged);
			}

		});// end of levelTextField listener
	}

	private int levelsEditsCount = 0;

	private boolean convertLevels(String txt)
	/*
	 * Parse a string of levels to produce a q and an r
	 */
	{
		// Parses right to left, undoing setlevels. For "23": 3 gives t = 3, r = 1. Then 2 gives r
		// = 4, t = 2 * 4 + 3 = 11, so q = 15 and r = 4. A single level l gives q = l + 1, r = 1.
		int l, r = 1, t = 0, new_r;

		int j = txt.length(); // Right end of span
		while (j > 0)  // Iterate backwards through the levels text
		{
			char ch = txt.charAt(j - 1);
			int k;       // Left end of span
			switch (ch)
			{
			default :
				k = j - 1; // Expect a digit with no parens
				break;

			case ')' :
				// Steps j back over ')' and puts k just after the matching '('.
				k = txt.lastIndexOf('(', -1 + (j -= 1)) + 1;
				if (k == -1)
				{
					return false;
				}
				break;
			}
			try { l = Integer.parseInt(txt.substring(k,j)); }
			catch (NumberFormatException e)
			{
				return false;
			}
			// Moves k left past '(' so the next span ends before it.
			if (ch == ')') k--;
			j = k;

			// Process the level relation
			if (t == 0) t = l;
			else        {
				new_r = r + t;
				t = l * new_r + ((l & 1) == 0 ? t : r);
				r = new_r;
			}
			// Rejects the text once q = r + t would exceed maxq, from the first level on.
			if (r + t > maxq)
			{
				return false;
			}
		}

		// Admit q and r values exported by the caller
		setq(t + r);
		((SpinnerNumberModel)(rSpinner.getModel())).setMaximum(t + r - 1);
		setr(r);
		System.out.println("q = " + (t + r) + ", r =" + r);
		return true;
	}

	/*
	 * Boilerplate for tracking listener events
	 */
	protected EventListenerList alphaListenerList = new EventListenerList();

	// This methods allows classes to register for AlphaEvents
	public void addAlphaListener(AlphaListener listener)
	{
		alphaListenerList.add(AlphaListener.class, listener); 
	}

	// This methods allows classes to unregister for AlphaEvents
	public void removeAlphaListener(AlphaListener listener)
	{
		alphaListenerList.remove(AlphaListener.class, listener);
	}

	private void fireAlphaChangedEvent(AlphaChangedEvent evt)
	/* Notify all listeners that alpha has changed */
	{
		// The array holds (class, listener) pairs, hence the step of 2.
		Object[] listeners = alphaListenerList.getListenerList();
		for (int i = 0; i < listeners.length; i += 2)
			if (listeners[i] == AlphaListener.class)
				((AlphaListener)listeners[i + 1]).onAlphaChanged(evt);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		// The panel's own enabled flag is left unchanged; isEnabled reports the q spinner instead.
		levelsTextField.setEnabled(enabled);
		qSpinner.setEnabled(enabled);
		rSpinner.setEnabled(enabled);
	}
	
	@Override
	public boolean isEnabled()
	{
		return qSpinner.isEnabled();
	}
}
