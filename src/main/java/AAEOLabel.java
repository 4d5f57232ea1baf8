import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class AAEOLabel extends JLabel
/*
 * Renders a pattern B[x + j*X][y + i*Y] of period TWOX x TWOY out of bit planes...

 * ...by merging a bit pattern R (X bits long) onto row 0 with y0 bits,
 * a bit pattern C (Y bits long) onto column 0,
 * and then hopscotch copying B[i][j] = B[i-1][j] ^ B[i][j-1]

 * Patterns R and C are extended in TWO by repeating their period of X and Y.

 * X and Y are derived from Alpha.

 */
{
	// Constant values determined by alpha
	
	// X and Y are arrays of bits containing Alpha.X and Alpha.Y
	protected byte[] X = {1,0,0,0};
	protected byte[] Y = {1,0,0,0};

	protected byte[] R;    // Space filled bit pattern on row 0, used to make row 1. Length doubled when X's length or bit sum is odd
	protected byte[] C;    // Space filled bit pattern on column 0, used to make column 1. Length doubled when Y's length or bit sum is odd

	// Alpha
	protected int qX = 15 , qY = 15 ; // Define Alpha
	protected int rX =  4 , rY =  4 ; // doubling can be done outside by multiplying q and r by 2.

	protected int ONEX = 2 * qX , ONEY = 2 * qY;    // Probably can be eliminated by adjusting TWO's assuming qX=qY rX=rY
	protected int TWOX = 2 * ONEX, TWOY = 2 * ONEY; // length of 0 bit and 1 bit sequences
	protected int pX = ONEX - rX, pY = ONEY - rY;  // Red candy length
	protected int tX =   qX - rX, tY =   qY - rY;  // Inter candy lengths
	
	// Image rendering
	protected int w = 0, h = 0;      // Canvas width and height
	protected int x0 = 0, y0 = 0;    // Upper left user coordinates
	protected int xPress, yPress;    // mouse press position (for pan/scroll)
	protected byte[] pixels = {};
	
	private int centerModeX, centerModeY;
	protected int scrollSpeed = 20;

	// Manage colors
	private IndexColorModel colorModel;
	/**
	 * Each pixel is an index into this table, so plot must write only 0 or 1.
	 */
	private int[] refColorTable = new int[256]; // Initally zero! Use 0 for black, ~0 for white.

	/**
	 * Default constructor
	 */
	public AAEOLabel()
	{
		// Image is monochrome black and white.
		refColorTable[0] = 0xFF000000;
		refColorTable[1] = 0xFFFFFFFF;
		colorModel = new IndexColorModel(8, 2, refColorTable, 0, false, 127, DataBuffer.TYPE_BYTE);

		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setupEvents();
	}

	/**
	 * Euclid's algorithm. gcd(0,n) = n and gcd(m,0) = m; for example gcd(12,8) = 4. gcd(0,0) = 0,
	 * which setAlpha would divide by. The editors keep q >= 2 and q > r.
	 */
	int gcd(int m, int n)
	{
		while (m != 0)
		{
			int t = m;
			m = n % m;  // remainder
			n = t;
		}
		return n;
	}

	/**
	 * Example for q = 15, r = 4: (e,o) = (4,11) gives l = 2 and cm = 1. Then (1,3) gives l = 3 and
	 * cm = 0, so depth is 2 and the result is 0. With r = 0 the loop is skipped and the result is
	 * 0.
	 */
	private int centerMode(int q, int r)
	/*
	 * Derive Center Mode value (cm) True (1) means space in center, False (0) means space at edges
	 * To guarantee a "0 1" pair or "1 0" pair appears lateral to center,
	 * in some cases the pattern of [ 0 .. 1/2) or (1/2 .. 1] is built around (1/2) instead of 1/4 or 3/4. 
	 * True means it was built around (1/2).
	 * (1/4) and (3/4) offset objects are below and above the center point so they aren't in the center.
	 * (1/2) offset objects are IN the center.
	 */
	{
		int e = r;
		int o = q - r;
		int cm = 0;
		int depth = 0;
		while (e * o != 0) // While neither operand is 0
		{
			// Euclid algorithm, applied locally
			int l = o / e;  // Current max run length
			o = ((l & 1) == 0) ? o % e : e - o % e; // even, odd
			e -= o;			
			cm ^= (l / 2) & 1;
			depth++;
		}
		return cm ^ (depth & 1); // If the depth is odd, invert cm
	}
	
	/**
	 * R[i] is the running XOR of X[1..i], with R[0] = 0. Doubling makes R end on an even parity
	 * and an even length. Then R[i % R.length] wraps without a jump, and it stays aligned with the
	 * (x & 1) alternation that plot uses.
	 */
	protected void XY2RC()
	/*
	 * Convert XY to RC
	 */
	{
		int sumX = 0, sumY = 0, i;
		for(i = 0; i < X.length; i++) sumX += X[i];
		for(i = 0; i < Y.length; i++) sumY += Y[i];

		int Rlength = X.length, Clength = Y.length;
		if ((X.length & 1) == 1 || (sumX & 1) == 1) Rlength *= 2; // Double length if count or sum is odd
		if ((Y.length & 1) == 1 || (sumY & 1) == 1) Clength *= 2;
		R = new byte[Rlength];
		C = new byte[Clength];
		
		// build R and C
		C[0] = R[0] = 0;
		for (i = 1; i < R.length; i++) R[i] = (byte)(R[i-1] ^ X[i % X.length]);
		for (i = 1; i < C.length; i++) C[i] = (byte)(C[i-1] ^ Y[i % Y.length]);

	}

	public void setAlpha(int qX, int rX, int qY, int rY)
	{
		int gcdX = gcd(qX,rX), gcdY = gcd(qY,rY);
		// Reduces to lowest terms; for example (30,8) becomes (15,4).
		qX /= gcdX; rX /= gcdX; qY /= gcdY; rY /= gcdY;  // divide out common factors
		this.qX = qX; this.qY = qY; this.rX = rX; this.rY = rY;
		ONEX = 2 * qX; ONEY = 2 * qY; TWOX = 2 * ONEX; TWOY = 2 * ONEY;
		pX = ONEX - rX; pY = ONEY - rY; tX = qX - rX; tY = qY - rY; // defines Alpha
		x0 = 0; y0 = 0; // pan to origin
		centerModeX = centerMode(qX,rX);
		// Y uses the opposite center mode from X.
		centerModeY = centerMode(qY,rY) ^ 1;
		
		X = new byte[ONEX];
		Y = new byte[ONEY];

		// Starting phase in [0, 2q). For q = 15, r = 4: tX = 11 and cm = 0, so dX = 5 and pX = 26.
		// A bit is 1 only while the phase is in [q, 2q).
		int dX = tX / 2 + centerModeX * qX; // Delta X relative to 0
		int dY = tY / 2 + centerModeY * qY;
		
		for (int i = 0; i < X.length; i++) {
			X[i] = (byte)((dX < qX) ? 0 : 1);
			// Each step advances the phase by p = 2q - r, modulo 2q.
			dX = (dX + pX) % ONEX;
		}
		for (int i = 0; i < Y.length; i++) {
			Y[i] = (byte)((dY < qY) ? 0 : 1);
			dY = (dY + pY) % ONEY;
		}
		
		XY2RC(); // make bitplanes from XY
		
		plot(x0, y0); // plot
	}
	public void setAlpha(int q, int r) { setAlpha(q, r, q, r); } // Symmetric

	public void setAlpha(Point alphaX, Point alphaY) { setAlpha( alphaX.x, alphaX.y, alphaY.x, alphaY.y ); }

	private void setupEvents()
	{
		this.addComponentListener(new ComponentListener(){

			@Override
			public void componentHidden(ComponentEvent e) {}

			@Override
			public void componentMoved(ComponentEvent e) {}

			@Override
			public void componentShown(ComponentEvent e) {}

			@Override
			public void componentResized(ComponentEvent e) {
				w = AAEOLabel.this.getSize().width;
				h = AAEOLabel.this.getSize().height;
				if (w < 0) w = 0;
				if (h < 0) h = 0;
				// w * h may be 0; plot then fills nothing and keeps the old icon.
				pixels = new byte[w * h];
				plot(x0, y0);
			}
		});

		this.addMouseListener(new MouseAdapter(){
			public void mouseClicked(MouseEvent e)
			{
				// The offset is reduced modulo the period so the origin stays within 0..TWOX-1.
				x0 = (x0 + e.getX()) % TWOX;
				y0 = (y0 + e.getY()) % TWOY;
				plot(x0, y0);
			}

			public void mousePressed(MouseEvent e)
			{
				xPress = e.getX();
				yPress = e.getY();
				System.out.println("****** Mouse pressed at " + xPress + ", " + yPress);
				setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
			}

			public void mouseReleased(MouseEvent e)
			{
				System.out.println("****** Mouse Released at " + e.getX() + ", " + e.getY());
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				// Adding TWOX * w keeps the sum non-negative for drags within the canvas, so %
				// yields 0..TWOX-1.
				x0 = (x0 + xPress - e.getX() + TWOX * w) % TWOX;
				y0 = (y0 + yPress - e.getY() + TWOY * h) % TWOY;
				plot(x0, y0);
			}

		});

		this.addMouseMotionListener(new MouseAdapter(){
			public void mouseDragged(MouseEvent e)
			{
				int x = xPress - e.getX();
				int y = yPress - e.getY();
				System.out.println("****** Mouse dragged distance " + x + ", " + y);
				// Previews the pan without touching x0/y0; mouseReleased commits it.
				if (x != 0 || y != 0) plot(x0 + x, y0 + y);
			}
			
			public void mouseMoved(MouseEvent e)
			{

				int x = Math.floorMod(x0 - w / 2 + e.getX(), TWOX);
				int y = Math.floorMod(e.getY() - h / 2 + y0, TWOY);
				AAEOLabel.this.setToolTipText(x + "," + y);
			}

		});

		this.addMouseWheelListener(new MouseAdapter(){
			public void mouseWheelMoved(MouseWheelEvent e)
			{
				if(e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL)
				{
					System.out.println("****** Mouse scrolled distance " + e.getUnitsToScroll());
					// The wheel pans vertically only, scrollSpeed pixels per unit.
					y0 = (y0 + scrollSpeed * e.getUnitsToScroll() + TWOY) % TWOY;
					plot(x0,y0);
				}
			}

		});
	}

	/**
	 * Plot the pattern
	 * @param x0  Center X position
	 * @param y0  Center Y position
	 */
	protected void plot(int x0, int y0)
	{		
		// Shift the image so that the (x0,y0) to the center of the canvas
		x0 -= w / 2;
		y0 -= h / 2;

		// Wrap around coords, after removing individual modulations
		// Maps negative origins into (0, TWOX]. TWOX itself is harmless because R.length divides
		// TWOX.
		if (x0 < 0) x0 = TWOX - (-x0 % TWOX);
		if (y0 < 0) y0 = TWOY - (-y0 % TWOY);
		
		// Move to starting row, aligned on row cell boundaries
		// Even alignment keeps the (x & 1) term below in phase with R, whose length is even.
		x0 -= x0 & 1;
		y0 -= y0 & 1;
		
		// Nothing to fill or render on an empty canvas; the old icon stays.
		if (w * h == 0) return;

		// Complement the first row before copying?
		int neg = (C[y0 % C.length] == C[0]) ? 0 : 1;
		
		// Fill in row 0 with appropriate bit pattern. Most code runs very fast with this very simple loop.
		for (int x = 0; x < w; x++) pixels[x] = (byte) (R[(x + x0) % R.length] ^ neg);

		// Fill in rows below, each row one different from the one above it.
		for (int y = 1; y < h; y++)
			for (int x = 0; x < w; x++)
				pixels[y * w + x] = (byte) (pixels[(y - 1) * w + x] ^ Y[(y + y0) % Y.length] ^ (x & 1) ^ 1);

		// Render the bitmap
		// Wraps pixels directly, one byte per pixel, with no copy.
		DataBuffer dataBuffer = new DataBufferByte(pixels, w * h);
		SampleModel sampleModel = new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, w, h, 1, w, new int[] {0});
		WritableRaster raster = Raster.createWritableRaster(sampleModel, dataBuffer, null);
		BufferedImage image = new BufferedImage(colorModel, raster, false, null);
		this.setIcon(new ImageIcon(image));
	}
}
