package com.selroria.drawings.common;

import java.io.Serializable;

/**
 * Definations for dwg file
 * 
 */
public final class DrawingDefine {
	/**
	 * Interaction modes of the drawing view, one per tool.
	 */
	public enum Mode {
		NONE, 
		LENGTH, 
		AREA, 
		COORD,
		MARKER,
	    PITCH_MARKER,
	    DRAG_MARKER,
        CO_PUSHPIN_MARKER,
        PROCESS_PUSHPIN_MARKER,
		IMAGE_MARKER
	}

	/** Drawing init arg*/
	public static class DrawingInitArg {
		public String imageDir;
		public String fontDir;
		public float dpi;
		public int bgR, bgG, bgB;
	}

	/** Load info */
	public static class LoadInfo {
		public String filePath;

	}

	/** Layer info */
	public static class Layer implements Serializable {
		/**
		 * id is 0 until assigned.
		 */
		public long id = 0;
		public String name;
		public int color;
		public boolean visible;
		public boolean locked;
	}

	/** Layout info */
	public static class Layout implements Serializable {
		public long id;
		public String name;
		public int order = 0;
		public boolean isAcitive;
	}

	/** Hit test result */
	public static class HitResult {
		public long id;
		public String name;
		public boolean isSucc;

	}

	/** Measure info */
	
	public static class MeasureInfo implements Serializable{
		public int mode;
		/**
		 * Both values stay 0.0 when the no-argument constructor is used.
		 */
		public double v1 = 0.0;
		public double v2 = 0.0;
		/**
		 * Java serialization of a MeasureInfo succeeds only if pExtra is null or itself
		 * Serializable.
		 */
		public Object pExtra;	

		public MeasureInfo() {

		}

		public MeasureInfo(int mode, double v1, double v2, Object pExtra) {
			this.mode = mode;
			this.v1 = v1;
			this.v2 = v2;
			this.pExtra = pExtra;
		}
	}

	/** Coord struct. */
	public static class DwgPoint {
		public double x;
		public double y;
		public double z;
	}

	/** Maker base class */
	public static class Maker {
		public int type;
		public String unique;
		public long id;
		public DwgPoint dwgPoint;
		/**
		 * Markers can be moved unless this is cleared.
		 */
		public boolean enableMoved = true;
	}

	/** The marker struct that is text. */
	public static class MakerText extends Maker {
		/**
		 * Nothing here checks the length of the colour arrays.
		 */
		public int[] textRgb;
		public String text;
		
	}

	/** The marker struct that is pushpin.*/
	public static class MakerPushpin extends MakerText {
		public int[] makerRgb;
		public int shapeType;
	}

	/** The marker struct that is picture.*/
	public static class MakerPicture extends MakerText {
		public String normalPicFileName;
		public String selPicFileName;
	}
	
}
