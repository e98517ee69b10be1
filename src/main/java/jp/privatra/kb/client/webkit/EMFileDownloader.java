/*
 * Downloads files that a WebView page points to and saves them in the public Downloads folder,
 * starting one background thread per request. downloadFile and downloadDisplayedFile first check
 * the URL by extension (or MIME type) and by URLChecker. They then take one of two paths:
 * getOfflineFileData copies a local or cached file, and getOnlineFileData fetches it over HTTP,
 * following redirects recursively. Both paths use getDownloadFilePath to get a target name that
 * does not clash with an existing file. The saved path is then opened or media-scanned, and a
 * Toast posted to the UI thread reports the outcome.
 */
package jp.privatra.kb.client.webkit;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.CookieManager;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;

import jp.privatra.kb.client.R;
import jp.privatra.kb.client.WebViewActivity;
import jp.privatra.kb.client.addon.device.util.ImageUtil;
import jp.privatra.kb.client.agent.EMAgentSettings;
import jp.privatra.kb.client.common.ContentsPath;
import jp.privatra.kb.client.net.URLChecker;
import jp.privatra.kb.client.util.FileUtil;
import jp.privatra.kb.client.util.Log;

public class EMFileDownloader  {

	private static final String TAG = "EMFileDownloader";

	/**
	 * Used for resources, viewer intents, the media scanner, ImageUtil lookups and UI-thread
	 * posting; it must be set through the constructor before any download runs.
	 */
	Activity activity = null;

	//許可するContent-Type
	String[] allowMimetypeStr = {
			"application/pdf",						// pdf
			"text/csv",							// csv
			"application/vnd.openxmlformats-officedocument.wordprocessingml.document",	// word
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",		// excel
			"application/zip",						// zip
			"image/jpeg",
			"image/png",
			"image/gif",
			"image/bmp",
			"application/octet-stream"
	};
	/**
	 * Compared with the lowercased MIME type in allowDownloadMimetype; a download passes if either
	 * this list or allowFileExtensionList accepts it.
	 */
	List<String> allowMimetypeList = Arrays.asList(allowMimetypeStr);

	/**
	 * Read only by getMimetypeMap, to pick a viewer type when the download info carries none; keys
	 * are case-sensitive and xlsm has no entry, so such files get a null type.
	 */
	private static HashMap<String,String> mimetypeMap = new HashMap<String,String>();
	static {
		mimetypeMap.put("pdf",  "application/pdf");
		mimetypeMap.put("csv",  "text/csv");
		mimetypeMap.put("doc",  "application/msword");
		mimetypeMap.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		mimetypeMap.put("xls",  "application/vnd.ms-excel");
		mimetypeMap.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		mimetypeMap.put("zip",  "application/zip");
	}

	//許可する拡張子
	String[] allowFileExtensionStr = {
			"pdf",
			"csv",
			"doc",
			"docx",
			"xls",
			"xlsx",
			"xlsm",
			"zip"
	};
	List<String> allowFileExtensionList = Arrays.asList(allowFileExtensionStr);

	// アプリ内にてDownloadしたファイルを直接表示する場合、許可する拡張子
	String[] allowDownloadDisplayedFileExtensionStr = {
			"jpeg",
			"jpg",
			"png",
			"gif",
			"bmp",
	};
	/**
	 * Used only by downloadDisplayedFile, which accepts images by extension alone, with no MIME
	 * check.
	 */
	List<String> allowDownloadDisplayedFileExtensionList = Arrays.asList(allowDownloadDisplayedFileExtensionStr);

	/**
	 * In milliseconds: 3 minutes to connect and 5 minutes between reads, applied to every HTTP hop
	 * including redirects.
	 */
	private int connectTimeout = 180 * 1000;
	private int readTimeout = 300 * 1000;
	//ローカルファイルダウンロードの除外ＵＲＬ
	private String ignoreUrl = null;

	public EMFileDownloader(Activity activity) {
		this.activity = activity;
	}
	
	/**
	 * ファイルダウンロード
	 * @param eMFileDownloadInfo ファイルダウンロード情報
	 * @param isShowFile ダウンロード後にファイルを開くフラグ
	 */
	public void downloadFile(final EMFileDownloadInfo eMFileDownloadInfo, final boolean isShowFile) {
		try {
			// All network and file work runs on a new thread per call, so this method returns at
			// once and several downloads can run side by side; failures inside the thread are only
			// logged.
			Thread downloadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String resultUrl = null;
						final String url = eMFileDownloadInfo.getUrl();
						// The extension test reads the URL path, so a URL with no listed extension
						// still passes if the MIME type from the download info is on the list.
						if (allowFileExtension(url) || allowDownloadMimetype(eMFileDownloadInfo.getMimetype())) {
							if ( URLChecker.hasContents(url) || URLChecker.isAccept(url) || URLChecker.isAllowedExtPage(url)) {
								// hasContents is tested first, so a URL that is both local content
								// and an accepted page is copied rather than fetched.
								if ( URLChecker.hasContents(url) ) {
									// ローカルファイル
									resultUrl = getOfflineFileData(url,eMFileDownloadInfo.getFileName());
								} else {
									// ネット側かAcceptページ
									resultUrl = getOnlineFileData(url, eMFileDownloadInfo.getFileName());
								}
							}
						}
						
						//Toast表示メッセージ
						String message = null;

						if (resultUrl != null) {
							if (isShowFile) {
								try {
									Uri uri = Uri.fromFile(new File(resultUrl));

									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									String mimetype = eMFileDownloadInfo.getMimetype();
									// Falls back to the extension of the saved path, which keeps
									// the original extension after renaming, e.g. report (1).pdf
									// gives application/pdf.
									if( mimetype == null ) {
										mimetype = getMimetypeMap(resultUrl);
									}

                                	intent.setDataAndType(uri, mimetype);
									activity.startActivity(intent);
								} catch (Exception e) {
									// Starting the viewer throws when no app handles the type; the
									// file stays saved and is still scanned below.
									Log.e(TAG, "EMFD0001", e.toString());
									//ファイルを開けなかったからメッセージ
									message = activity.getResources().getString(R.string.toast_message_filedownload_fileopen_error);
								}
							} else {
                                //ダウンロードの完了を知らせるメッセージ
                                message = activity.getResources().getString(R.string.toast_message_filedownload_success);
							}
							
							// Scanning runs whether or not the file was opened, so the new file
							// appears in media listings; the callback only logs.
							String[] paths = {resultUrl};
							MediaScannerConnection.scanFile(activity, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(final String path, final Uri uri) {
									Log.d(TAG, "path=" + path);
									Log.d(TAG, "uri=" + uri);
								}
							});
						} else {
							//取得失敗
							message = activity.getResources().getString(R.string.toast_message_filedownload_error);
						}
						
						if (message != null) {
							//Toastを出力する
							final String messageTmp = message;
							
							// The Toast must be shown on the UI thread because this code runs on
							// the download thread.
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast toast = Toast.makeText(activity, messageTmp, Toast.LENGTH_LONG);
									toast.show();
								}
							});
						}
					} catch (Exception e) {
						Log.e(TAG, "EMFD0002", e.toString());
					}
				}
			});
			downloadThread.start();
		} catch (Exception e) {
			Log.e(TAG, "EMFD0003", e.toString());
		}
	}
	

	/**
	 * Downloadを許可するMimetypeかどうか判定
	 * @param mimetype
	 * @return
	 */
	private boolean allowDownloadMimetype(String mimetype) {
		return mimetype != null && allowMimetypeList.contains(mimetype.toLowerCase());
	}

	/**
	 * アプリ内にてファイルをダウンロードしてそのファイルを表示
	 * @param url ファイルURL
	 */
	public void downloadDisplayedFile(final String url) {
		try {
			Thread downloadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String resultUrl = null;
						if (allowDownloadDisplayedFileExtension(url)) {
							if ((URLChecker.hasContents(url) || URLChecker.isAccept(url) || URLChecker.isAllowedExtPage(url))) {
								// Unlike downloadFile, the saved name comes from the last path
								// segment of the URL, not from the caller.
								String fileName = getDownloadDisplayedFileName(url);
								if (URLChecker.hasContents(url)) {
									// ローカルファイル
									resultUrl = getOfflineFileData(url,fileName);
								} else {
									// ネット側かAcceptページ
									resultUrl = getOnlineFileData(url, fileName);
								}
							}
						}
						
						//結果メッセージ
						String message;

						if (resultUrl != null) {
							message = activity.getResources().getString(R.string.toast_message_filedownload_success);
							
							String[] paths = {resultUrl};
							MediaScannerConnection.scanFile(activity, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
								@Override
								public void onScanCompleted(final String path, final Uri uri) {
									Log.d(TAG, "path=" + path);
									Log.d(TAG, "uri=" + uri);
								}
							});
						} else {
							message = activity.getResources().getString(R.string.toast_message_filedownload_error);
						}
						
						//Toastを出力する
						final String messageTmp = message;

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast toast = Toast.makeText(activity, messageTmp, Toast.LENGTH_LONG);
								toast.show();
							}
						});
					} catch (Exception e) {
						Log.e(TAG, "EMFD0004", e.toString());
					}
				}
			});
			downloadThread.start();
		} catch (Exception e) {
			Log.e(TAG, "EMFD0005", e.toString());
		}
	}

	/**
	 * ファイル拡張子による許可判定
	 * @param url
	 * @return
	 */
	public boolean allowFileExtension(String url) {
		boolean result = false;

		try {
			//クエリーパラメータの除去
			int index = url.indexOf("?");
			String tmpUrl = url;
			if (index != -1) {
				tmpUrl = tmpUrl.substring(0, index);
			}
			//アンカーの除去
			index = tmpUrl.indexOf("#");
			if (index != -1) {
				tmpUrl = tmpUrl.substring(0, index);
			}
			//パスの除去
			index = tmpUrl.lastIndexOf("/");
			if (index != -1) {
				tmpUrl = tmpUrl.substring(index + 1);
			}
			//拡張子の取得
			index = tmpUrl.lastIndexOf(".");
			if (index != -1) {
				tmpUrl = tmpUrl.substring(index + 1);
			}

			//許可判定
			result = allowFileExtensionList.contains(tmpUrl.toLowerCase());
		} catch (Exception e) {
			Log.e(TAG, "EMFD0006", e.toString());
		}

		return result;
	}

	/**
	 * アプリ内にてDownloadしたファイルを直接表示する場合、ファイル拡張子による許可判定
	 * @param url
	 * @return
	 */
	private boolean allowDownloadDisplayedFileExtension(String url) {
		// Uses the same reduction as allowFileExtension but checks the image list, e.g.
		// /img/photo.JPG?s=2 reduces to jpg and is allowed.
		boolean result = false;

		try {
			//クエリーパラメータの除去
			int index = url.indexOf("?");
			String tmpUrl = url;
			if (index != -1) {
				tmpUrl = tmpUrl.substring(0, index);
			}
			//アンカーの除去
			index = tmpUrl.indexOf("#");
			if (index != -1) {
				tmpUrl = tmpUrl.substring(0, index);
			}
			//パスの除去
			index = tmpUrl.lastIndexOf("/");
			if (index != -1) {
				tmpUrl = tmpUrl.substring(index + 1);
			}
			//拡張子の取得
			index = tmpUrl.lastIndexOf(".");
			if (index != -1) {
				tmpUrl = tmpUrl.substring(index + 1);
			}

			//許可判定
			result = allowDownloadDisplayedFileExtensionList.contains(tmpUrl.toLowerCase());
		} catch (Exception e) {
			Log.e(TAG, "EMFD0007", e.toString());
		}

		return result;
	}

	/**
	* アプリ内にてDownloadしたファイルを直接表示する場合の保存ファイル名を取得
	* @param url
	* @return
	*/
	private String getDownloadDisplayedFileName(String url) {
		String fileName = "";

		try {
			String tmpUrl = url;

			// The appended suffix guarantees a ? is present, so the cut at the first ? always runs
			// and also removes any original query and anchor; e.g. /img/a.png#x becomes /img/a.png
			// and then a.png.
			tmpUrl += "?test=test#hoge";

			//クエリーパラメータの除去
			int index = tmpUrl.indexOf("?");
			if (index != -1) {
				tmpUrl = tmpUrl.substring(0, index);
			}
			//アンカーの除去
			index = tmpUrl.indexOf("#");
			if (index != -1) {
				tmpUrl = tmpUrl.substring(0, index);
			}
			//パスの除去
			index = tmpUrl.lastIndexOf("/");
			if (index != -1) {
				tmpUrl = tmpUrl.substring(index + 1);
			}

			fileName = tmpUrl;
		} catch (Exception e) {
			Log.e(TAG, "EMFD0008", e.toString());
		}

		return fileName;
	}

	/**
	 * オフラインダウンロードデータ取得処理
	 * @param url ファイルURL
	 * @param fileName ファイル名
	 * @return
	 */
	private String getOfflineFileData(String url, String fileName) {
		String resultUrl = null;
		boolean isSuccess = false;

		try {
			String tmpUrl = url;
			//クエリーパラメータの除去
			int index = tmpUrl.indexOf("?");
			if (index != -1) {
				tmpUrl = tmpUrl.substring(0, index);
			}
			//アンカーの除去
			index = tmpUrl.indexOf("#");
			if (index != -1) {
				tmpUrl = tmpUrl.substring(0, index);
			}

			// Query and anchor are dropped before both lookups, so the cache comparison below uses
			// the bare URL.
			Uri uri = Uri.parse(tmpUrl);
			String photoFileName = ImageUtil.getPhotoFileName(uri, activity);

			// When ImageUtil finds nothing, the entry page path list is searched
			// case-insensitively; if several entries match, the last one wins.
			if (photoFileName == null || photoFileName.length() == 0) {
				//Webviewのダウンロードはエントリーページのキャッシュから取得
				ArrayList<ContentsPath> pathList = EMAgentSettings.getEntryPage().getPathList();
				if (pathList != null) {
					for (ContentsPath pathSet : pathList) {
						if (pathSet.getPath().equalsIgnoreCase(tmpUrl)) {
							photoFileName = pathSet.getLocalPath();
						}
					}
				}
			}

			String outputFile = getDownloadFilePath(fileName);

			// Returns null when no source was found or the copy reports failure, and the caller
			// then shows the error Toast.
			if (photoFileName != null && photoFileName.length() > 0) {
				isSuccess = FileUtil.copyFile(photoFileName, outputFile);
			}

			if (isSuccess) {
				resultUrl = outputFile;
			}
		} catch (Exception e) {
			Log.e(TAG, "EMFD0009", e.toString());
		}

		return resultUrl;
	}

	/**
	 * オンラインダウンロードデータ取得処理
	 * @param url ファイルURL
	 * @param fileName ファイル名
	 * @return
	 */
	private String getOnlineFileData(String url, String fileName) {
		String resultUrl = null;
		DataOutputStream dataOutStream = null;
		DataInputStream dataInStream = null;

		try {
			Log.d(TAG, "エージェント経由送信");
			//エージェントのhttpProxyポートを指定
				SocketAddress sa = new InetSocketAddress("localhost", EMAgentSettings.getAgentSocketPort());
				Proxy proxy = new Proxy(Proxy.Type.HTTP, sa);
				URL urlobj = new URL(url);

				HttpURLConnection httpConn = null;

				if (URLChecker.isAccept(url)) {
					httpConn = (HttpURLConnection) urlobj.openConnection(proxy);
				} else if (URLChecker.isAllowedExtPage(url)) {
					httpConn = (HttpURLConnection)urlobj.openConnection();
				} else {
					// Reached when a redirect target is neither accepted nor an allowed external
					// page, so the whole download fails with null.
					return null;
				}

				httpConn.setRequestMethod("GET");

				httpConn.setRequestProperty("user-agent", WebViewActivity.getUserAgentString());

				// Before Ice Cream Sandwich, the WebView cookies for this URL are copied onto the
				// request by hand.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					String cookie = CookieManager.getInstance().getCookie(url);
					if (cookie != null && cookie.length() != 0) {
						httpConn.addRequestProperty("Cookie", cookie);
					}
				}
				httpConn.addRequestProperty("connection", "close");
				// Redirects are followed by hand below, so each hop gets its own URLChecker test,
				// proxy choice, user agent and timeouts.
				httpConn.setInstanceFollowRedirects(false);
				httpConn.setConnectTimeout(connectTimeout);
				httpConn.setReadTimeout(readTimeout);
				httpConn.connect();
				int resultcode = httpConn.getResponseCode();

				Map<String, List<String>> responseHeader = httpConn.getHeaderFields();

			//302か301の場合は再帰呼び出し
				if (resultcode == HttpURLConnection.HTTP_MOVED_TEMP || resultcode == HttpURLConnection.HTTP_MOVED_PERM) {
					String location = httpConn.getHeaderField("Location");
					// Resolving Location against the current URL turns a relative path such as
					// /files/a.pdf into an absolute URL on the same host.
					URL next = new URL(new URL(url), location);  //相対パス回避
					httpConn.disconnect();
					// The same fileName is passed on, so the saved name does not change with the
					// redirect target.
					resultUrl = getOnlineFileData(next.toString(),fileName);
				} else if (resultcode == HttpURLConnection.HTTP_OK) {
					String outputFile = getDownloadFilePath(fileName);

					try {
						InputStream input = httpConn.getInputStream();
						
						File file = new File(outputFile);
						DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
						dataOutStream = dataOut;

						DataInputStream dataIn = new DataInputStream(input);
						dataInStream = dataIn;

						List<String> contentsLength = responseHeader.get("Content-Length");

						long length = 0;
						long lengthMax = 0;
						// When the header is absent, lengthMax stays 0 and every byte read is
						// written.
						if(contentsLength != null){
							lengthMax = Long.valueOf(contentsLength.get(0));
						}

						byte[] buffer = new byte[4096];
						int readByte = 0;

						while (true) {
							readByte = dataIn.read(buffer);

							if (-1 == readByte) {
								break; // 終了
							}

							if (lengthMax > 0) {
								if (lengthMax >= length + readByte) {
									length += readByte;
								} else {
									// A read that would pass the declared length is trimmed to
									// fit: with Content-Length 5000, the first 4096-byte read sets
									// length to 4096, and a second 4096-byte read is cut to 904
									// bytes.
									readByte = (int)(lengthMax - length);
								}
							}

							dataOut.write(buffer, 0, readByte);
						}

						dataIn.close();
						dataOut.close();
						httpConn.disconnect();

						resultUrl = outputFile;
					} catch (Exception e) {
						Log.e(TAG, "EMFD0010", e.toString());
					} finally {
						// Closes the streams again in finally, so a failure partway through the
						// copy still releases them.
						if (dataInStream != null) {
							try {
								dataInStream.close();
							} catch (IOException e) {
								Log.e(TAG, "EMFD0011", e.toString());
							}
						}
						if (dataOutStream != null) {
							try {
								dataOutStream.close();
							} catch (IOException e) {
								Log.e(TAG, "EMFD0012", e.toString());
							}
						}
					}
				} else {
					// Any other status, e.g. 404, 500 or another redirect code such as 307, is
					// logged and the method returns null.
					Log.e(TAG, "EMFD0013","resultcode=" + resultcode);
					httpConn.disconnect();
				}
		} catch (SSLException e) {
			Log.e(TAG, "EMFD0014", e.toString());
		} catch (IOException e) {
			Log.e(TAG, "EMFD0015", e.toString());
		} catch (Exception e) {
			Log.e(TAG, "EMFD0016", e.toString());
		}
		return resultUrl;

	}

	/**
	 * ダウンロードファイルの絶対パス生成
	 * @param fileName
	 * @return
	 */
	public static String getDownloadFilePath(String fileName) {
		String path = null;

		try {
			// Builds a path in the public Downloads folder and adds a counter so no file is
			// overwritten. If report.pdf exists, report (1).pdf is tried, then report (2).pdf. The
			// counter goes before the first dot, so a.tar.gz becomes a (1).tar.gz, and a name with
			// no dot gets it at the end.
			File pathExternalPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			File downloadFile = new File(pathExternalPublicDir, fileName);
			//上書き防止処理
			if (downloadFile.exists()) {
				int number = 1;
				while (downloadFile.exists()) {
					String fileNum = " (" + number + ")";
					StringBuilder sb = new StringBuilder();
					sb.append(fileName);
					// 拡張子が無い場合は末尾に番号を付与
					int dotIndex = fileName.indexOf(".");
					sb.insert(dotIndex != -1 ? dotIndex : fileName.length(), fileNum);
					downloadFile = new File(pathExternalPublicDir, sb.toString());
					++number;
				}
			}
			// 保存先はダウンロードフォルダ直下に限る
			File baseDir = pathExternalPublicDir.getCanonicalFile();
			// The canonical parent must be Downloads itself, so names such as ../x.pdf or
			// sub/x.pdf yield null instead of a path outside it.
			if (!baseDir.equals(downloadFile.getCanonicalFile().getParentFile())) {
				Log.e(TAG, "EMFD0017", "invalid file name");
				return null;
			}
			path = downloadFile.getPath();
		} catch (Exception e) {
			Log.e(TAG, "EMFD0017",e.toString());
		}

		return path;
	}

	/**
	 * 拡張子からmimetype取得
	 * @param url
	 * @return
	 */
	public String getMimetypeMap(String url) {
		String result = null;

		try {
			String tmpUrl = url;
			//クエリーパラメータの除去
			int index = tmpUrl.indexOf("?");
			if (index != -1) {
				tmpUrl = tmpUrl.substring(0, index);
			}
			//アンカーの除去
			index = tmpUrl.indexOf("#");
			if (index != -1) {
				tmpUrl = tmpUrl.substring(0, index);
			}
			//パスの除去
			index = tmpUrl.lastIndexOf("/");
			if (index != -1) {
				tmpUrl = tmpUrl.substring(index + 1);
			}
			//拡張子の取得
			index = tmpUrl.lastIndexOf(".");
			if (index != -1) {
				tmpUrl = tmpUrl.substring(index + 1);
			}

			// The extension is looked up as it stands, so an upper-case PDF finds no entry and
			// null is returned.
			result = mimetypeMap.get(tmpUrl);
		} catch (Exception e) {
			Log.e(TAG, "EMFD0018", e.toString());
		}

		return result;
	}

	/**
	 * ファイルダウンロード処理で無視するURLの設定
	 */
	public void setIgnoreUrl(String url) {
		ignoreUrl = url;
	}

	public boolean isIgnoreUrl(String url) {
		try {
			if (ignoreUrl == null) {
				return false;
			}
			if (ignoreUrl.isEmpty()) {
				return false;
			}
			if (url == null) {
				return false;
			}
			if (url.isEmpty()) {
				return false;
			}
			if (url.startsWith(ignoreUrl)) {
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "EMFD0006", e.toString());
		}
		return false;
	}
}
