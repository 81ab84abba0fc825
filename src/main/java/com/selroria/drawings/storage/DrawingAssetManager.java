/*
 * Prepares on-disk resources for the drawing engine. It loads two native libraries and creates the
 * font, image and temp directories. It then copies the bundled assets under drawing/font and
 * drawing/image into the app's drawing directory. initDirs must run first: until then drawingDir
 * and baseDir are null, and the built paths start with "null".
 */
package com.selroria.drawings.storage;

import android.content.res.AssetManager;

import com.selroria.mylubancommon.tinker.TinkerManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DrawingAssetManager {

	// file dir
	private static String drawingDir;

	private static String baseDir;

	public static void loadNativeLibs() {
		/* load drawings so */
		TinkerManager.loadAbiLibraryAlt("luban_drawings");
		TinkerManager.loadAbiLibraryAlt("drawingproxy");
	}

	/**
	 * Copies only the names that are not already on disk, so an asset changed under an existing
	 * name is never refreshed. The target path is returned even if listing or copying threw,
	 * because errors are only printed.
	 */
	public static String extractFonts(AssetManager am) {
		String targetPath = drawingDir + File.separator + "font";
		String sourcePath = "drawing" + File.separator + "font";

		try {
			String[] list = am.list(sourcePath);
			for (String fileName : list) {
				File file = new File(targetPath, fileName);
				if (!file.exists()) {
					copyAsset(am, sourcePath + File.separator + fileName, targetPath + File.separator + fileName);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return targetPath;
	}

	public static String extractImages(AssetManager am) {
		String targetPath = drawingDir + File.separator + "image";
		String sourcePath = "drawing" + File.separator + "image";

		// Same steps as extractFonts, but for the image folder. A failure on one file aborts the
		// rest of the loop.
		try {
			String[] list = am.list(sourcePath);
			for (String fileName : list) {
				File file = new File(targetPath, fileName);
				if (!file.exists()) {
					copyAsset(am, sourcePath + File.separator + fileName, targetPath + File.separator + fileName);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return targetPath;
	}

	public static String getTempDir() {
		// Resolves to the same temp directory that initDirs creates under sdcardPrivateDir.
		return baseDir + File.separator + "temp";
	}

	/**
	 * Fonts and images go under fileDir/drawing, while temp goes under sdcardPrivateDir. The
	 * results of mkdirs are ignored.
	 */
	public static void initDirs(String fileDir, String sdcardPrivateDir) {
		drawingDir = fileDir + File.separator + "drawing";
		baseDir = sdcardPrivateDir;

		File file = new File(drawingDir, "font");
		if (!file.exists())
			file.mkdirs();

		file = new File(drawingDir, "image");
		if (!file.exists())
			file.mkdirs();

		file = new File(baseDir, "temp");
		if (!file.exists())
			file.mkdirs();
	}

	/**
	 * Streams the asset in 1 KB chunks and returns true only if the whole copy and both closes
	 * finish without an exception.
	 */
	protected static boolean copyAsset(AssetManager am, String sourcePath, String targetPath) {
		boolean bRet = false;
		boolean opened = false;
		try (InputStream iStream = am.open(sourcePath);
			 OutputStream oStream = new BufferedOutputStream(new FileOutputStream(targetPath))) {
			opened = true;
			// write the entire asset file to the target path
			byte[] buffer = new byte[1024];
			int length = iStream.read(buffer);
			while (length != -1) {
				oStream.write(buffer, 0, length);
				length = iStream.read(buffer);
			}

			oStream.close();
			iStream.close();
			bRet = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The partial file is deleted only when both streams were opened. If am.open or creating
		// the output fails, opened stays false and nothing is removed.
		if (!bRet && opened) {
			new File(targetPath).delete();
		}
		return bRet;
	}

}
