/*
 * Caches per-file drawing data in memory, keyed by file id, and shares one instance process-wide
 * through getInstance. The cache holds a DWG status map, a PDF state map and a dwgUpdated flag.
 * These are plain HashMaps with no synchronization. The constructor is public, so separate
 * instances can exist alongside the shared one.
 */
package com.selroria.drawings.state;

import com.selroria.drawings.common.DwgFileStatus;
import com.selroria.drawings.jobparam.PdfDrawingEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * 图纸状态缓存类。
 */
public class DrawingStateCache {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static DrawingStateCache instance = new DrawingStateCache();

	private Map<String, DwgFileStatus> drawingMap = new HashMap<>();

	private Map<String, PdfDrawingEvent.PdfDrawingStateBean> stateMap = new HashMap<>();

	/**
	 * Starts false and changes only through setDwgUpdated; clear leaves it as it is.
	 */
	private boolean dwgUpdated;

	public static DrawingStateCache getInstance() {
		return instance;
	}

	public DrawingStateCache() {

	}

	public void putDrawing(String fileId, DwgFileStatus status) {
		drawingMap.put(fileId, status);
	}

	public DwgFileStatus getDrawing(String fileId) {
		return drawingMap.get(fileId);
	}

	public void removeDrawing(String fileId) {
		if (drawingMap.containsKey(fileId)) {
			drawingMap.remove(fileId);
		}
	}

	public void putState(String fileId, PdfDrawingEvent.PdfDrawingStateBean stateBean) {
		stateMap.put(fileId, stateBean);
	}

	public PdfDrawingEvent.PdfDrawingStateBean getState(String fileId) {
		// A missing id yields a fresh NORMAL bean that is not stored, so changes made to it are
		// lost. An id explicitly put with a null bean returns null.
		if (stateMap.containsKey(fileId)) {
			return stateMap.get(fileId);
		} else {
			return new PdfDrawingEvent.PdfDrawingStateBean(PdfDrawingEvent.UpdateStatus.NORMAL);
		}
	}

	public boolean getDwgUpdated() {
		return dwgUpdated;
	}

	public void setDwgUpdated(boolean dwgUpdated) {
		this.dwgUpdated = dwgUpdated;
	}

	/**
	 * Only drawingMap is emptied; stateMap entries and the dwgUpdated flag remain.
	 */
	public void clear() {
		drawingMap.clear();
	}

}
