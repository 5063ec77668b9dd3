package jp.garrerix.kotonoha;

/**
 * Layout metrics shared by the views; the surface values are in screen pixels and magnification
 * scales canvas coordinates to them.
 */
class TScreenStatus {
	/** aspect */ 
	boolean wide;

	/** Display density */
	float density;

	/** Magnification */ 
	float magnification;

	/** Width of Surface */
	int surfaceWidth;

	/** Height of Surface */
	int surfaceHeight;
	
	/** Canvas Width */
	int canvasWidth;

	/** Canvas Height */
	int canvasHeight;

	/** Canvas scale */
	float canvasScale;

	/** Screen top */
	int top;
	
	/** Screen left */
	int left;
	
	/** BarSize*/
	int barSize;
	
}
