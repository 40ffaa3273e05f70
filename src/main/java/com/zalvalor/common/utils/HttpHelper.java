/*
 * Static network helpers built on HttpURLConnection: form POSTs that return the response body as
 * text, an image download that caches each URL in a directory under an MD5-based file name, and a
 * hand-off of large downloads to the system DownloadManager. Text responses are read line by line
 * through ConvertToString. checkFileExist and downloadUrl2Image derive the same cache file name,
 * so the first can look up what the second stored.
 */
package com.zalvalor.common.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.zalvalor.mobileapp.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {
	//Sends an HTTP Post request to a specified URL and return data as a string
		//myurl: the URL to which the request is sent
		//params: the params of request
		public static String downloadUrl2String(String myurl, String params) throws IOException {
			URL url = new URL(myurl);
			HttpURLConnection conn=(HttpURLConnection) url.openConnection();
			conn.setReadTimeout(10000);//设置读取数据超时时间
	        conn.setConnectTimeout(15000);//设置连接超时时间
	        conn.setRequestMethod("POST");//设置以Post方式提交数据
	        conn.setDoInput(true);
	        conn.setDoOutput(true);

	        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        conn.setRequestProperty("OS", "Android");
	        
	        conn.connect();
	        
	        // The body is written as UTF-8 and closed before getResponseCode, which is the call
	        // that sends it; params is written as is, so it must already be form-encoded.
	        OutputStreamWriter osw=new OutputStreamWriter(conn.getOutputStream(), "utf-8");
	        
	        osw.write(params);
	        osw.flush();
	        osw.close();
	        
	        int response=conn.getResponseCode();
	        //log 服务器的响应代码  
	        Log.d(TAG, "The response is: " + response);
	        // Any status other than 200 returns an empty string rather than null, unlike the
	        // overload that sends no body; timeouts and connection failures surface as
	        // IOException.
	        if(response==HttpURLConnection.HTTP_OK)
	        {
	        	return ConvertToString(conn.getInputStream());
	        }
			
			return "";
		}
		
		//Sends an HTTP Post request without a body to a specified URL and return data as a string
		//myurl: the URL to which the request is sent
		public static String downloadUrl2String(String myurl) throws IOException {
			// Uses the same 10 s read and 15 s connect timeouts as the form POST.
			return downloadUrl2String(myurl, 10000, 15000);
		}

		public static String downloadUrl2String(String myurl, int read_timeout, int con_timeout) throws IOException {
			URL url=new URL(myurl);
			HttpURLConnection conn=(HttpURLConnection) url.openConnection();
			conn.setReadTimeout(read_timeout);//读取数据超时
			conn.setConnectTimeout(con_timeout);//连接超时
			conn.setRequestMethod("POST");//设置以post方式提交数据
			conn.setRequestProperty("Accept-Charset", "utf-8"); 
			conn.setRequestProperty("contentType", "gbk"); 
	        conn.setRequestProperty("OS", "Android");
			conn.setDoInput(true);
			conn.connect();
	        
	        int response=conn.getResponseCode();
	        //log 服务器的响应代码  
	        Log.d(TAG, "The response is: " + response);
	        // A non-200 status yields null here, so callers of this overload must check for null
	        // rather than for an empty string.
	        if(response==HttpURLConnection.HTTP_OK)
	        {
	        	return ConvertToString(conn.getInputStream());
	        }
			
			return null;
		}
		
		
		//In order to identify the image uniquely
		public static Uri checkFileExist(final String myurl, File cache) {
			Uri image_uri = null;
			
			 if(null == myurl)
				 return image_uri;
			 
			 String file_name;
			 try {
				 // Rejects an empty URL or one with no dot anywhere; the file extension itself is
				 // taken from the path alone by extension().
				 if(myurl.isEmpty() || myurl.lastIndexOf(".") >= myurl.length() || 
						 myurl.lastIndexOf(".") < 0) {
					 return image_uri;
				 }
						 
				 // Any failure here, such as a URL that extension() cannot parse, makes the lookup
				 // return null instead of throwing.
				 file_name = MD5.GetMD5Code(myurl) + extension(myurl);
			 } catch (Exception e) {
				 return image_uri;
			 }
			 
			 File file = new File(cache, file_name);
			 
			 // A null result means either an unusable URL or no cached file yet.
			 if(file.exists()){
				 image_uri = Uri.fromFile(file);
			 }
			 
			 return image_uri;
		}
		
		//In order to identify the image uniquely
		public static Uri downloadUrl2Image(final String myurl, File cache) throws IOException {
			Uri image_uri = null;
			InputStream is = null;
			String file_name;
			
			 try {
				 Log.d(TAG, myurl);
				 if(null == myurl || myurl.isEmpty() || 
						 myurl.lastIndexOf(".") >= myurl.length()||
						 myurl.lastIndexOf(".") < 0) {
					 return image_uri;
				 }
					 
				 file_name = MD5.GetMD5Code(myurl) + extension(myurl);
			} catch (Exception e) {
				return image_uri;
			}
			   
			 File file = new File(cache, file_name);
			 // A cached file is returned without any network request, so a URL is fetched again
			 // only once its file is gone.
			 if(file.exists()){
				 image_uri = Uri.fromFile(file);
				 
			 } else {
				 try {
					URL url=new URL(myurl);
					HttpURLConnection conn=(HttpURLConnection) url.openConnection();
					conn.setReadTimeout(10000);//读取数据超时
					conn.setConnectTimeout(15000);//连接超时
					conn.setRequestMethod("GET");//设置以get方式提交数据
			        conn.setRequestProperty("OS", "Android");
					conn.setDoInput(true);
					conn.connect();
			        
			        int response=conn.getResponseCode();
			        //log 服务器的响应代码  
			        Log.d(TAG, "The response is: " + response);
			        // Non-200 responses write no file and return null.
			        if(response==HttpURLConnection.HTTP_OK) {
						is=conn.getInputStream();
						//创建文件，写入缓存目录
						FileOutputStream fos = new FileOutputStream(file);
						try {
							byte[] buffer = new byte[1024];
							int len;
							while((len = is.read(buffer)) != -1){
								fos.write(buffer, 0, len);
							}
						} catch (IOException e) {
							//写入中断：不留下不完整的缓存文件
							fos.close();
							// Deleting the partial file keeps a later call from treating a
							// truncated image as a cache hit.
							file.delete();
							throw e;
						}
						fos.close();
						image_uri = Uri.fromFile(file);
			        } 
					
				 } finally {
					// The input stream is closed on every path, including when the copy throws.
					if (is != null) {
						is.close();
					} 
				 }
			}
			 
			return image_uri;
		}
		
		//扩展名取自url路径的最后一段（不含查询串），没有则为空，缓存文件因此总在缓存目录里
		private static String extension(String myurl) throws IOException {
			// For a URL whose path is /a/b.png, the last segment b.png gives .png, and a query
			// string never takes part; a URL whose only dot is in the host name gets an empty
			// extension.
			String name = new URL(myurl).getPath();
			name = name.substring(name.lastIndexOf("/") + 1);
			return name.lastIndexOf(".") < 0 ? "" : name.substring(name.lastIndexOf("."));
		}
		
		//InputStream转为String
		private static String ConvertToString(InputStream inputStream) throws IOException {
	        
	        // The reader uses the platform default charset, not the UTF-8 that readString uses.
	        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
	        BufferedReader bufferedReader =  new BufferedReader(inputStreamReader);
	        //读取网络服务器返回的数据，每行后补一个换行符
	        String line = "";
	        StringBuilder resultBuilder = new StringBuilder();
	        try {
	        	while ((line = bufferedReader.readLine())!= null) {
	        		resultBuilder.append(line + "\n"); //扩展到本地来的时候加个换行符，否则在解析的时候多个命令会粘在一起
	            } 
	        } catch (IOException e) {
				e.printStackTrace();
				//读取中断时不把不完整的内容当作结果
				throw e;
			} finally {
	        	try {
		        	inputStreamReader.close();
		            inputStream.close();
		            bufferedReader.close();
	        	} catch (IOException e) {
					e.printStackTrace();
				}
	        }
	        
	        return resultBuilder==null?null: resultBuilder.toString();
	    }
		
		//将字节流按UTF-8读成字符串，各行直接拼接（不保留换行）
		//参数：stream，打开url返回的字节流
		private static String readString(InputStream stream) throws IOException,UnsupportedEncodingException{
			//字节流按UTF-8转为字符流
			Reader reader=new InputStreamReader(stream,"UTF-8");
			//包装成字符缓冲输入流
			BufferedReader bufr=new BufferedReader(reader);
			String str="";
			String temp=null;
			while((temp=bufr.readLine())!=null){
				str+=temp;
			}
			return str;
		}
		
		/**
		 * Queues the download with the system DownloadManager and returns its id at once. The file
		 * is saved as file_name in store_path inside shared external storage, a notification shows
		 * while it runs and after it completes, and roaming is not allowed.
		 */
		public static long downloadInBackground(Context context, String download_url, String store_path,
				String file_name) {
			// init download service
			DownloadManager downloadManager = (DownloadManager) context
					.getSystemService(Context.DOWNLOAD_SERVICE);
			
			DownloadManager.Request down_request = new DownloadManager.Request(
					Uri.parse(download_url));
			down_request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			down_request.setTitle(context.getString(R.string.app_name));
			down_request.setAllowedOverRoaming(false);
			down_request.setDescription(context.getString(R.string.downloading_least_version));
			
			// set download directory
			down_request.setDestinationInExternalPublicDir(store_path, file_name);
			return downloadManager.enqueue(down_request);
		}
		
		private static final String TAG = "HttpHelper";
}
