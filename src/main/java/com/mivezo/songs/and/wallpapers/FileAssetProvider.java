/*
 * Serves files bundled in the app's assets through content URIs, where the URI path without its
 * leading slash names the asset. onCreate caches the AssetManager that openAssetFile,
 * openTypedAssetFile and query read from. The other operations do nothing and return 0 or null.
 * Every asset is reported as image/jpeg.
 */
package com.mivezo.songs.and.wallpapers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

	private AssetManager assetManager;

	private static String getOpenErrorMessage(Uri uri) {
		return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		assetManager = getContext().getAssets();
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		// Dropping the first character turns a path such as /wallpapers/a.jpg into the asset name
		// wallpapers/a.jpg that AssetManager expects.
		final String file = uri.getPath().substring(1);
		if (file != null) {
			try {
				return assetManager.openFd(file);
			} catch (IOException e) {
				// The IOException is replaced so callers get the FileNotFoundException this method
				// declares, with a localized message naming the URI.
				throw new FileNotFoundException(getOpenErrorMessage(uri));
			}
		}
		throw new FileNotFoundException(getOpenErrorMessage(uri));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		return null;
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter,
												  Bundle opts) throws FileNotFoundException {
		// Same lookup as openAssetFile; the MIME filter and options are not consulted.
		final String file = uri.getPath().substring(1);
		if (file != null) {
			try {
				return assetManager.openFd(file);
			} catch (IOException e) {
				throw new FileNotFoundException(getOpenErrorMessage(uri));
			}
		}
		throw new FileNotFoundException(getOpenErrorMessage(uri));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
						String sortOrder) {
		final String filePath = uri.getPath().substring(1);
		// Zero also means the size is unknown: it stays 0 when the asset can't be opened, and the
		// descriptor is closed right after its length is read.
		long assetSize = 0;
		if (filePath != null) {
			try {
				AssetFileDescriptor assetFileDescriptor = assetManager.openFd(filePath);
				if (assetFileDescriptor != null) {
					assetSize = assetFileDescriptor.getLength();
					try {
						assetFileDescriptor.close();
					} catch (IOException e) {
						//Ignore
					}
				}
			} catch (IOException e) {
				//Ignore
			}
		}
		// With an unknown size, the SIZE column is left out rather than reported as 0; a 2048-byte
		// asset yields four columns and a missing one yields three.
		String[] columns = assetSize == 0 ? new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
				MediaStore.MediaColumns.MIME_TYPE,
				MediaStore.MediaColumns.DATA}
				: new String[]{MediaStore.MediaColumns.DISPLAY_NAME,
				MediaStore.MediaColumns.SIZE,
				MediaStore.MediaColumns.MIME_TYPE,
				MediaStore.MediaColumns.DATA};
		MatrixCursor matrixCursor = new MatrixCursor(columns);
		// Values must line up with the chosen columns; the last path segment serves as both
		// display name and DATA.
		final Object[] objects = assetSize == 0 ? new Object[]{uri.getLastPathSegment(),
				"image/jpeg", uri.getLastPathSegment()} :
				new Object[]{uri.getLastPathSegment(), assetSize, "image/jpeg",
						uri.getLastPathSegment()};
		matrixCursor.addRow(objects);
		return matrixCursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

}
