/*
 * Keeps resumable upload and download progress in a database so that transfers can be found and
 * resumed later. Each public method first calls init, which binds the shared RTransferInfoStoreDB
 * singleton once and makes every later call a no-op. Uploads are rows with direction 0, keyed by
 * holder URI and source file path. Downloads are rows with direction 1, keyed by holder URI and
 * destination file path. The save methods call isStored and then either update or insert, and disk
 * I/O or disk-full SQLite errors reach callers as StoreException.
 */
package com.brivelor.cloud.storage.resumabletransfer.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;

import com.brivelor.cloud.storage.KiiUser;
import com.brivelor.cloud.storage.resumabletransfer.InvalidHolderException;
import com.brivelor.cloud.storage.resumabletransfer.KiiDownloader;
import com.brivelor.cloud.storage.resumabletransfer.KiiRTransferStatus;
import com.brivelor.cloud.storage.resumabletransfer.KiiUploader;
import com.brivelor.cloud.storage.utils.Log;
import com.brivelor.cloud.storage.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class manages the persistent info store for resumable transfers, backed by a DB.
 */
public class RTransferInfoStore {

	/**
	 * Tag for the verbose log lines written by remove, updateIfExists and the find methods.
	 */
	private static final String TAG = "RTransferInfoStore";

	/**
	 * Carries either a wrapped SQLException, used for disk I/O and disk-full errors, or a message
	 * for an insert that returns -1 or an update that changes no rows.
	 */
	public class StoreException extends Exception{

		private static final long serialVersionUID = 1L;
		
		public StoreException(String message) {
			super(message);
		}

		public StoreException(SQLException e) {
			super(e);
		}

	}

	/**
	 * Created eagerly, but its db field stays null until the first public call runs init.
	 */
	private static RTransferInfoStore INSTANCE = new RTransferInfoStore();
	
	private RTransferInfoStoreDB db;
	
	
	public static RTransferInfoStore getInstance(){
		return INSTANCE;
	}

	/**
	 * Synchronized so that two threads making the first call together still bind and initialise
	 * the database only once. The Context given on later calls is ignored.
	 */
	private synchronized void init(Context ctx){
		if(this.db == null){
			this.db = RTransferInfoStoreDB.getInstance();
			this.db.init(ctx);
		}
	}
	
	/**
	 * Chooses between update and insert using isStored, so repeated saves of one upload change one
	 * row rather than adding new ones.
	 */
	public void save(KiiUploaderImpl uploader) throws StoreException{
		try{
			this.init(uploader.getContext());

			if(this.isStored(uploader)){
				this.update(uploader);
			}else{
				this.insert(uploader);
			}
		}catch(SQLiteDiskIOException e){
			throw new StoreException(e);
		}catch(SQLiteFullException e){
			throw new StoreException(e);
		}
	}
	
	/**
	 * Records what is needed to rebuild the uploader later: the source file's size and
	 * modification time at insert, the upload id and the initiating user's URI.
	 */
	private void insert(KiiUploaderImpl uploader) throws StoreException{
		ContentValues cv = new ContentValues();
		cv.put("holder_uri", uploader.getHolderUri().toString());
		cv.put("completed_size", uploader.getCompletedInBytes());
		// direction 0 = upload
		cv.put("direction", 0);
		cv.put("file_modified_time",
				uploader.getSourceFile().lastModified());
		cv.put("source_file_path", 
				uploader.getSourceFile().getAbsolutePath());
		cv.put("total_size", uploader.getSourceFile().length());
		cv.put("upload_id", uploader.getUploadId());
		cv.put("initiator_uri", uploader.getInitiatorUri().toString());

		// A return of -1 is treated as a failed insert.
		long ret = this.db.insert(cv);
		if(ret == -1L){
			throw new StoreException("insert returns -1");
		}
	}
	
	/**
	 * Only completed_size changes. The match uses holder URI and source path, so if no row
	 * matches, the save fails with this exception.
	 */
	private void update(KiiUploaderImpl uploader) throws StoreException{
		ContentValues cv = new ContentValues();
		Uri uri = uploader.getHolderUri();
		String path = uploader.getSourceFile().getAbsolutePath();
		cv.put("completed_size", uploader.getCompletedInBytes());
		
		int num = this.db.update(cv, 
				"holder_uri=? AND " +
				"source_file_path=?",
				new String[]{uri.toString(), path});
		if(num < 1){
			throw new StoreException("update returns less than 1");
		}
		
	}
	
	/**
	 * Deleting zero rows is not an error; the count is only logged.
	 */
	public void remove(KiiUploaderImpl uploader) throws StoreException{
		this.init(uploader.getContext());
		
		try {
			String queryStr = "holder_uri=? AND " +
					"source_file_path=?";
			String uriStr = uploader.getHolderUri().toString();
			String[] queryParam = new String[]{uriStr, uploader.getSourceFile().getAbsolutePath()};
			Log.v(TAG, "queryStr: " + queryStr);
			Log.v(TAG, "queryParam: " + Arrays.toString(queryParam));
			int count = this.db.delete(queryStr, queryParam);
			Log.v(TAG, "removed count: " + count);
		} catch (SQLiteDiskIOException e) {
			throw new StoreException(e);
		} catch (SQLiteFullException e) {
			throw new StoreException(e);
		}
	}
	/**
	 * A null holder URI means the upload has no target, so false is returned without a query.
	 */
	public boolean isStored(KiiUploaderImpl uploader) throws StoreException{
		this.init(uploader.getContext());
		Cursor c = null;
		boolean ret = false;
		Uri holderUri = uploader.getHolderUri();
		if(holderUri == null){
			return false;
		}

		try{
			c =this.db.query(
					"holder_uri=? AND " +
					"direction=? AND " +
					"source_file_path=?", 
					new String[]{holderUri.toString(),
							String.valueOf(0),
							uploader.getSourceFile().getAbsolutePath()});
			// One matching row is enough; any further rows are ignored.
			if(c.moveToNext()){
				ret = true;
			}
		}catch(SQLiteDiskIOException e){
			throw new StoreException(e);
		}catch(SQLiteFullException e){
			throw new StoreException(e);
		}finally{
			// Closed in finally, so the cursor is released even when a wrapped exception is
			// thrown.
			if(c != null) c.close();
		}
		return ret;
	}

	/**
	 * The status comes from two facts: whether a row matches and whether the uploader is
	 * transferring now. A match gives ONGOING or SUSPENDED. No match, or a null holder URI, gives
	 * NOENTRY with zero completed bytes and the uploader's own size and file time. Rows saved
	 * under another initiator URI count as no match.
	 */
	public UploaderInfoImpl findByUploader(KiiUploaderImpl uploader) throws StoreException{
		UploaderInfoImpl ret = null;
		this.init(uploader.getContext());
		Cursor c = null;
			
		Uri holderUri = uploader.getHolderUri();
		if(holderUri == null){
			return new UploaderInfoImpl(KiiRTransferStatus.NOENTRY,
					0L, uploader.getTotalInBytes(), 
					uploader.getSourceFile().lastModified(),
					uploader.getSourceFile().getAbsolutePath());
		}
		try{
			String filepath = uploader.getSourceFile().getAbsolutePath();
			c = this.db.query(
					"holder_uri=? AND " +
					"source_file_path=? AND " +
					"initiator_uri=?", 
					new String[]{holderUri.toString(), filepath, uploader.getInitiatorUri().toString()});

			if(c.moveToNext()){
				Log.v(TAG, "findByUploader c.getCount(): " + c.getCount());

				// These values come from the stored row, not the file. Total size and modification
				// time are as they were at insert, and completed size is from the last save.
				long complSize = c.getLong(
						c.getColumnIndex("completed_size"));
				long totalSize = c.getLong(
						c.getColumnIndex("total_size"));
				long fileModified = c.getLong(
						c.getColumnIndex("file_modified_time"));
				String sourceFilePath = c.getString(
						c.getColumnIndex("source_file_path"));
				
				ret = new UploaderInfoImpl(
						uploader.doingTransfer() ? 
								KiiRTransferStatus.ONGOING : 
								KiiRTransferStatus.SUSPENDED,
								complSize, totalSize, fileModified, sourceFilePath);
			}else{
				ret = new UploaderInfoImpl(KiiRTransferStatus.NOENTRY, 
						0L, uploader.getTotalInBytes(),
						uploader.getSourceFile().lastModified(),
						uploader.getSourceFile().getAbsolutePath());
			}
		}finally{
			if(c != null) c.close();
		}
		return ret;
	}

	/**
	 * The LIKE pattern is the bucket URI plus "/%", so every stored upload whose holder URI lies
	 * under the bucket URI is returned, and none from a bucket whose name merely starts the same.
	 * Only rows with direction 0 that were started by the current user are included.
	 */
	public List<KiiUploader> findUploadEntriesByBucketUri(Context context,
			Uri bucketUri) throws StoreException {
		// The database is bound before the query so that this lookup also works as the first call.
		this.init(context);
		Cursor c = null;
		List<KiiUploader> ret = new ArrayList<KiiUploader>();
		
		try{	
			c = this.db.query(
					"holder_uri LIKE ? AND " +
					"direction=? AND " +
					"initiator_uri=?", 
					new String[]{bucketUri.toString() + "/%", 
							String.valueOf(0),
							KiiUser.getCurrentUser().toUri().toString()});
			// A null cursor or no rows gives an empty list, never null.
			if(c == null || ! c.moveToFirst()) return ret;
			
			do{
				long complSize = c.getLong(
						c.getColumnIndex("completed_size"));
				String sourceFilePath = c.getString(
						c.getColumnIndex("source_file_path"));
				String holderUri = c.getString(
						c.getColumnIndex("holder_uri"));
				String uploadId = c.getString(
						c.getColumnIndex("upload_id"));
				
				// Each row becomes a new uploader built from the stored holder URI and source
				// path. Its completed byte count and upload id are then set from the row.
				Uri uri = Uri.parse(holderUri);
				KiiUploaderImpl upImpl = KiiUploaderFactory.newUploader(
						context, Utils.createHolderByUri(uri), new File(sourceFilePath));
				upImpl.setCompletedInBytes(complSize);
				upImpl.setUploadId(uploadId);
				
				ret.add(upImpl);
				
			}while(c.moveToNext());

		}finally{
			if(c != null) c.close();
		}
		return ret;
	}

	/**
	 * Mirrors the upload listing for direction 1 rows, rebuilding downloaders from the destination
	 * path and setting the stored etag.
	 */
	public List<KiiDownloader> findDownloadEntriesByBucketUri(Context context,
			Uri bucketUri) throws StoreException {
		this.init(context);
		Cursor c = null;
		List<KiiDownloader> ret = new ArrayList<KiiDownloader>();
		
		try{	
			c = this.db.query(
					"holder_uri LIKE ? AND " +
					"direction=? AND " +
					"initiator_uri=?", 
					new String[]{bucketUri.toString() + "/%", 
							String.valueOf(1),
							KiiUser.getCurrentUser().toUri().toString()});
			if(c == null || ! c.moveToFirst()) return ret;
			
			do{
				long complSize = c.getLong(
						c.getColumnIndex("completed_size"));
				String destFilePath = c.getString(
						c.getColumnIndex("dest_file_path"));
				String holderUri = c.getString(
						c.getColumnIndex("holder_uri"));
				Uri uri = Uri.parse(holderUri);
				String etag = c.getString(
						c.getColumnIndex("etag"));
				
				try {
					KiiDownloaderImpl downImpl = KiiDownloaderFactory.newDownloader(
							context, Utils.createHolderByUri(uri), new File(destFilePath));
					downImpl.setCompletedInBytes(complSize);
					downImpl.setEtag(etag);
					ret.add(downImpl);
				} catch (InvalidHolderException e) {
					// An invalid stored holder ends the whole listing with an unchecked exception.
					// The finally block still closes the cursor, and no partial list is returned.
					throw new RuntimeException("Unexpected error", e);
				}
			}while(c.moveToNext());
		}finally{
			if(c != null) c.close();
		}
		return ret;

	}
	/**
	 * save or update 
	 * @param downloader
	 * @throws StoreException 
	 */
	public void save(KiiDownloaderImpl downloader) throws StoreException{
		// Unlike the upload save, the download update returns its row count, and that count is
		// checked here.
		try{
			this.init(downloader.getContext());

			if(this.isStored(downloader)){
				if(this.update(downloader) < 1) {
					throw new StoreException("update returns less than 1");
				}
			}else{
				this.insert(downloader);
			}
		}catch(SQLiteDiskIOException e){
			throw new StoreException(e);
		}catch(SQLiteFullException e){
			throw new StoreException(e);
		}
	}

	/**
	 * update only if exists
	 * @param downloader
	 * @return true if updated false if not
	 * @throws StoreException 
	 */
	public boolean updateIfExists(KiiDownloaderImpl downloader) throws StoreException{
		// No isStored check and no insert: if nothing matches, the method returns false and the
		// store is left unchanged.
		try{
			this.init(downloader.getContext());
			

			int num = this.update(downloader);
			Log.v(TAG, "updated row: " + num);
			return num > 0;
		}catch(SQLiteDiskIOException e){
			throw new StoreException(e);
		}catch(SQLiteFullException e){
			throw new StoreException(e);
		}
	}
	
	/**
	 * The modification time comes from downloader.getLastModified, not from the destination file.
	 * The etag is stored so that it can be restored onto rebuilt downloaders.
	 */
	private void insert(KiiDownloaderImpl downloader) throws StoreException{
		ContentValues cv = new ContentValues();
		cv.put("holder_uri", downloader.getHolderUri().toString());
		cv.put("completed_size", downloader.getCompletedInBytes());
		// direction 1 = download
		cv.put("direction", 1);
		cv.put("file_modified_time", downloader.getLastModified());
		cv.put("total_size", downloader.getTotalInBytes());
		cv.put("etag", downloader.getEtag());
		cv.put("dest_file_path", downloader.getDestFile().getAbsolutePath());
		cv.put("initiator_uri", downloader.getInitiatorUri().toString());
		long ret = this.db.insert(cv);
		if(ret == -1L){
			throw new StoreException("insert returns -1");
		}
	}
	/**
	 * Overwrites completed_size, etag and file_modified_time on the row matching holder URI,
	 * direction 1 and destination path. It returns the number of rows changed so each caller can
	 * decide what zero means.
	 */
	private int update(KiiDownloaderImpl downloader) throws StoreException{
		ContentValues cv = new ContentValues();
		cv.put("completed_size", downloader.getCompletedInBytes());
		cv.put("etag", downloader.getEtag());
		cv.put("file_modified_time", downloader.getLastModified());
		
		String uri = downloader.getHolderUri().toString();
		String selectionStr = "holder_uri=? AND " +
		"direction=? AND " +
		"dest_file_path=?";
		String[] selectionArgs = new String[]{uri, String.valueOf(1), downloader.getDestFile().getAbsolutePath() };
		return this.db.update(cv, 
				selectionStr, 
				selectionArgs);
	}
	
	/**
	 * Only the download row for this holder and destination path is deleted. An upload row with
	 * the same holder URI has direction 0 and is kept.
	 */
	public void remove(KiiDownloaderImpl downloader) throws StoreException{
		this.init(downloader.getContext());
		
		try {
			String uri = downloader.getHolderUri().toString();
			String whereClause = "holder_uri=? AND " +
			"direction=? AND " +
			"dest_file_path=?";
			String[] whereArgs = new String[]{uri, 
					String.valueOf(1), downloader.getDestFile().getAbsolutePath() };
			int count = this.db.delete(whereClause, whereArgs);
			Log.v(TAG, "removed(dn): " + count);
		} catch (SQLiteDiskIOException e) {
			throw new StoreException(e);
		} catch (SQLiteFullException e) {
			throw new StoreException(e);
		}
		
	}


	/**
	 * Uses the same selection as update, so a true result here means a following update matches at
	 * least one row, unless the row is removed in between.
	 */
	public boolean isStored(KiiDownloaderImpl downloader) throws StoreException{
		this.init(downloader.getContext());
		Cursor c = null;
		boolean ret = false;
		Uri holderUri = downloader.getHolderUri();
		if(holderUri == null){
			return false;
		}
		
		try{
			String selectionStr = 
				"holder_uri=? AND " +
				"direction=? AND " +
				"dest_file_path=?";
			String[] selectionArgs = new String[]{holderUri.toString(), 
					String.valueOf(1),
					downloader.getDestFile().getAbsolutePath()};
			c =this.db.query(selectionStr, selectionArgs);
			
			if(c.moveToNext()){
				ret = true;
			}
		}catch(SQLiteDiskIOException e){
			throw new StoreException(e);
		}catch(SQLiteFullException e){
			throw new StoreException(e);
		}finally{
			if(c != null) c.close();
		}
		return ret;
	}

	/**
	 * Adds initiator_uri to the selection, so a row saved by another user is reported as NOENTRY.
	 */
	public DownloaderInfoImpl findByDownloader(KiiDownloaderImpl downloader) throws StoreException{
		DownloaderInfoImpl ret = null;
		this.init(downloader.getContext());
		Cursor c = null;
			
		Uri holderUri = downloader.getHolderUri();
		if(holderUri == null){
			return new DownloaderInfoImpl(KiiRTransferStatus.NOENTRY, 0L, 
					downloader.getTotalInBytes(), downloader.getDestFile().getAbsolutePath(),
					downloader.getDestFile().lastModified(), null);
		}
		
		try{
			String filepath = downloader.getDestFile().getAbsolutePath();
			String selectionStr = "holder_uri=? AND " +
			"direction=? AND " +
			"dest_file_path=? AND " +
			"initiator_uri=?";

			String[] selectionArgs = new String[]{holderUri.toString(), 
					String.valueOf(1), filepath,
					downloader.getInitiatorUri().toString()};
			c = this.db.query(selectionStr,selectionArgs); 
			// The count is logged before moveToNext. Only the first matching row is read.
			Log.v(TAG, "found row: " + c.getCount());

			if(c.moveToNext()){

				long complSize = c.getLong(
						c.getColumnIndex("completed_size"));
				long totalSize = c.getLong(
						c.getColumnIndex("total_size"));
				String destFilePath = c.getString(
						c.getColumnIndex("dest_file_path"));
				
				String etag = c.getString(
						c.getColumnIndex("etag"));
				long lastModified = c.getLong(
						c.getColumnIndex("file_modified_time"));

				ret = new DownloaderInfoImpl(
						downloader.doingTransfer() ? KiiRTransferStatus.ONGOING : KiiRTransferStatus.SUSPENDED,
						complSize, totalSize, destFilePath, lastModified, etag);
			}else{
				// With no stored row there is no etag, so it is null. The size comes from the
				// downloader and the time from the current destination file.
				ret = new DownloaderInfoImpl(
						KiiRTransferStatus.NOENTRY, 0L, downloader.getTotalInBytes(),
						downloader.getDestFile().getAbsolutePath(), 
						downloader.getDestFile().lastModified(), null);
			}
		}finally{
			if(c != null) c.close();
		}
		return ret;
	}

}
