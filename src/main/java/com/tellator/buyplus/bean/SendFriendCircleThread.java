/*
 * Compresses the images a user picked, uploads them one at a time, then posts a friend-circle
 * entry carrying the text, the first image's width and height, and the comma-joined upload URLs.
 * run() works off the main thread: it fills fileList and posts index 0 to mHandler. The handler
 * calls uploadFile(i), and each upload's success callback posts i + 1, so uploads run strictly in
 * sequence until the index passes the last file and submitData() fires. With no images, run()
 * posts UPLOAD_START and the entry is submitted at once. A failed upload toasts an error and ends
 * the chain without submitting.
 */
package com.tellator.buyplus.bean;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.alibaba.wxlib.config.StorageConstant;
import com.loopj.android.http.RequestParams;
import com.tellator.buyplus.GlobalContext;
import com.tellator.buyplus.R;
import com.tellator.buyplus.activity.BaseActivity;
import com.tellator.buyplus.activity.ChattingActivity;
import com.tellator.buyplus.http.AsyncHttpHelp;
import com.tellator.buyplus.http.HttpResponseCallback;
import com.tellator.buyplus.http.HttpUtils;
import com.tellator.buyplus.http.Response;
import com.tellator.buyplus.utils.IMUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SendFriendCircleThread extends Thread{
	/**
	 * Compressed files in picture order; the upload chain indexes into this list.
	 */
	private List<File> fileList=new ArrayList<File>();//上传列表
	/**
	 * Gathers the URL of each upload in upload order; submitData joins it into attachmentList.
	 */
	private List<String> mImgUrlList = new ArrayList<String>();
	private static final int LOAD_SUCCESS=101;
	private static final int LOAD_ERROR=102;

	private static final int DIALOG_UPDATA=2;
	private static final int DIALOG_DISMISS=3;
	private static final int UPLOAD_START = 500;

	private String objectKey = "";
	private String contentText = "";
	private BaseActivity context;
	List<ImageChooseItem> imagelist = null;

	/**
	 * Each instance has its own formatter, used only once, in the constructor.
	 */
	SimpleDateFormat formater = new SimpleDateFormat ("yyyyMMdd");
	private String imageWidth = "";
	private String imageHeight = "";
	/**
	 * These bounds go to IMUtils.decodeFile in compressFile, with height passed before width.
	 */
	public static final int IMAGE_MAX_WIDTH = 540;
	public static final int IMAGE_MAX_HEIGHT = 960;
	private final int UPLOAD_SUCCESS=1;
	/**
	 * Built with no Looper argument, so it binds to the looper of the thread that constructs this
	 * object. Construction must therefore happen on a looper thread, usually the main thread,
	 * while run() executes elsewhere. Every upload step and toast is then funnelled back onto that
	 * thread.
	 */
	private Handler mHandler=new Handler(){
		public void handleMessage(Message msg){
			switch (msg.what) {
				case DIALOG_DISMISS:
					context.toast(R.string.upload_failure);
					break;
				case LOAD_SUCCESS:
					context.toast(R.string.send_success);
					break;
				case UPLOAD_START:
					submitData(contentText);
					break;
				case UPLOAD_SUCCESS:
					uploadFile((Integer)msg.obj);
					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}

	};

	/**
	 * Fixes the storage prefix once, as "circle/<userId>/<yyyyMMdd>/", so all pictures of one post
	 * go under the same folder even if the upload crosses midnight.
	 */
	public SendFriendCircleThread(BaseActivity context, List<ImageChooseItem> imagelist, String contentText){
		 this.context = context;
		 this.imagelist = imagelist;
		 this.contentText = contentText;
        String userid = Session.getInstance(context).getUserId();
        objectKey = "circle/" + userid + "/" + formater.format(new Date()) + "/";
	}

	public void yasuo(int i) {
	}

		//上传文件
	public void uploadFile(int i){
		// An index equal to fileList.size() marks the end of the chain. For 3 files, indexes 0, 1
		// and 2 upload, and index 3 submits.
		if(i<fileList.size()){
			//上传进度回调
			com.alibaba.sdk.android.oss.callback.OSSProgressCallback<PutObjectRequest> proCallBack=new OSSProgressCallback<PutObjectRequest>() {
				@Override
				public void onProgress(PutObjectRequest request, long currentsize,
									   long totalsize) {
				}
			};
		//上传结果回调，成功后继续上传下一张
			com.alibaba.sdk.android.oss.callback.OSSCompletedCallback<PutObjectRequest, PutObjectResult> completedCallback = new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
				@Override
				public void onSuccess(PutObjectRequest request,
									  PutObjectResult result) {
					Message msg = new Message();
					msg.what = UPLOAD_SUCCESS;
					// Posting the next index instead of looping here keeps exactly one upload in
					// flight.
					msg.obj = i + 1;
					mHandler.sendMessage(msg);
				}

				@Override
				public void onFailure(PutObjectRequest request,
									  ClientException clientException,
									  ServiceException serviceException) {
					// No further message is posted after a failure, so later pictures are not
					// uploaded and submitData is never reached.
					mHandler.sendEmptyMessage(DIALOG_DISMISS);
				}
			};
			String Url = HttpUtils.uploadFileToOSS(context,objectKey,fileList.get(i),proCallBack,completedCallback);
			Log.e("6666",toString()+"url="+Url);
			// The URL returned by the upload call is recorded straight away, not in the success
			// callback.
			if(Url!=null){
				mImgUrlList.add(Url);
			}

		}else{
			//上传所有文件成功
			submitData(contentText);
		}
	}
	/**
	 * Joins with no spaces and no escaping: ["a","b"] gives "a,b", an empty list gives "", and
	 * null gives null.
	 */
	public static String listToString(List<String> list) {// 以逗号连接
		if (list == null) {
			return null;
		}
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for (String item : list) {
			if (first) {
				first = false;
			} else {
				result.append(",");
			}
			result.append(item);
		}
		return result.toString();
	}
	public void submitData(String contentText){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionKey", Session.getInstance(GlobalContext.getInstance()).getToKen());
		params.put("type", "1");
		params.put("scope", "1");
		// Optional fields are sent only when non-empty. A text-only post therefore has no width,
		// height or attachmentList.
		if(!TextUtils.isEmpty(contentText)){
			params.put("content", contentText);
		}
		if (!TextUtils.isEmpty(imageWidth)) {
			params.put("width", imageWidth);
		}
		if (!TextUtils.isEmpty(imageHeight)) {
			params.put("height", imageHeight);
		}
		if(mImgUrlList.size()>0){
			params.put("attachmentList", listToString(mImgUrlList));
		}
		Log.e("aaaaaaa",listToString(mImgUrlList));
		RequestParams requestParams;
		try {
			// If building the parameters throws, an empty RequestParams is posted instead, without
			// the session key or content.
			requestParams = AsyncHttpHelp.buildRequestParams(params, "add.user.friend.circle", null);
		} catch (UnsupportedEncodingException e) {
			requestParams = new RequestParams();
		} catch (FileNotFoundException e) {
			requestParams = new RequestParams();
		}
		AsyncHttpHelp.post(false, HttpUtils.ROUTER_URL,
				requestParams, new HttpResponseCallback() {
					@Override
					public void OnResponseCallback(Response response) {
						Message msg = new Message();
						if (Response.isSuccessful(response)) {
							// 成功
							mHandler.sendEmptyMessage(LOAD_SUCCESS);
						} else {
							// 失败
							mHandler.sendEmptyMessage(LOAD_ERROR);
							context.toast(response.getErrorMessage());
						}
					}
				});
	}

	/**
	 * Decodes within IMAGE_MAX_HEIGHT and IMAGE_MAX_WIDTH and writes the image to a new file in the
	 * storage directory, named after the original. On IOException the original file is returned.
	 */
	public File compressFile(File file) {
		Bitmap bit = IMUtils.decodeFile(file.getPath(), IMAGE_MAX_HEIGHT, IMAGE_MAX_WIDTH);
		ByteArrayOutputStream baos = IMUtils.compressImage(bit);
		if (bit != null && !bit.isRecycled()) {
			bit.recycle();
		}

		// createTempFile needs the target directory to exist, so it is created first.
		String mDir = StorageConstant.getFilePath();
		File fileNew = new File(mDir);
		if (!fileNew.exists()) {
			fileNew.mkdirs();
		}
		try {
			// A name of its own, so pictures of one name from two folders do not overwrite each other.
			File filee = File.createTempFile("circle", "_" + file.getName(), fileNew);
			FileOutputStream out = new FileOutputStream(filee);
			try {
				out.write(baos.toByteArray());
				out.flush();
			} finally {
				out.close();
			}
			// The caller gets the compressed copy only when it was really written. Otherwise the
			// original path is returned.
			if(filee != null && filee.isFile() && filee.exists()){
				file = filee;
			}
		} catch (IOException e) {
		}
		return file;
	}

	@Override
	public void run() {
		Log.e("77777",imagelist.size()+"tu");
		//如果imagelist为空，直接请求
		if(imagelist.size()>0){
			//压缩组装
			for(int i=0;i<imagelist.size();i++){
				// Compression runs here on the worker thread, because decoding and writing bitmaps
				// is too slow for the handler's thread.
				File file = compressFile(new File(imagelist.get(i).imagePath));
				fileList.add(file);
				//第一张图片宽高
				if(i==0){
					// The size is measured on the compressed file, so it matches the uploaded
					// image and not the original.
					int[] widthAndHeight = ChattingActivity.getImageWidthHeight(file.getPath());
					imageWidth = widthAndHeight[0] + "";
					imageHeight = widthAndHeight[1] + "";
				}

			}
			// Starts the upload chain at index 0 on the handler's thread, only after all files are
			// compressed.
			Message msg=new Message();
			msg.what=UPLOAD_SUCCESS;
			msg.obj=0;
			mHandler.sendMessage(msg);
		}else{
			mHandler.sendEmptyMessage(UPLOAD_START);
		}
	}

}
