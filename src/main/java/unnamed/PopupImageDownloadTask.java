/*
 * Saves a downloaded image for a popup action of a pushed message as a PNG file under
 * ApiConfig.popupImageDir, in a subdirectory named by the second colon-separated part of
 * messageKey. The file is named by itemIndex, with _imageIndex appended when an image index was
 * given. The outcome goes into the static saveSuccess flag and is reported through SdkLogger.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.igexin.sdk.aidl.GexinMsgService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PopupImageDownloadTask extends TaskBase {

	private int itemIndex;
	/**
	 * -1 means no image index was given, which produces a file name without the underscore suffix.
	 */
	private int imageIndex = -1;
	public static boolean saveSuccess = false;
	private String messageKey;

	/**
	 * 构造函数
	 * 
	 * @param appId
	 *            应用程序ID
	 */
	public PopupImageDownloadTask(String appId, int itemIndex,
			String messageKey) {
		super(appId);
		this.itemIndex = itemIndex;
		this.messageKey = messageKey;
	}

	public PopupImageDownloadTask(String appId, int itemIndex,
			String messageKey, int imageIndex) {
		super(appId);
		this.itemIndex = itemIndex;
		this.messageKey = messageKey;
		this.imageIndex = imageIndex;
	}

	private void ensureDirs(String taskId) {
		File dir = new File(ApiConfig.popupImageDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		File tdir = new File(ApiConfig.popupImageDir + taskId + "/");
		if (!tdir.exists()) {
			tdir.mkdirs();
		}
	}

	/**
	 * 返回消息类型
	 * 
	 * @return 消息类型
	 */
	@Override
	public final int getMessageType() {
		return 65557;
	}

	@Override
	public void handleResponse(byte[] imageData) throws IOException {
		saveSuccess = false;
		// While the message is still in pushMessageMap, itemIndex is replaced by the numeric image
		// name of the action at the original index, and that action's name is set to end in .png;
		// e.g. the name 3.png gives itemIndex 3.
		if (GexinMsgService.pushMessageMap.get(messageKey) != null) {
			PopupAction popaction = (PopupAction) ((PushTask2) GexinMsgService.pushMessageMap
					.get(messageKey)).getPopupActions().get(itemIndex);
			String name = popaction.getImageName();
			if (name.endsWith(".png")) {
				name = name.substring(0, name.length() - 4);
			}
			itemIndex = Integer.parseInt(name);
			popaction.setImageName(name + ".png");
		}
		
		// messageKey must contain at least one colon, or reading keys[1] throws.
		String[] keys = messageKey.split(":");
		ensureDirs(keys[1]);
		String imgNames = "";

		if (imageIndex != -1) {
			
			imgNames = ApiConfig.popupImageDir + keys[1] + "/" + itemIndex + "_"
					+ imageIndex + ".png";
		} else {

			imgNames = ApiConfig.popupImageDir + keys[1] + "/" + itemIndex
					+ ".png";
		}
		SdkLogger.debug("DownloadRealImageHttpPlugin", "imgNames = "
				+ imgNames);
		OutputStream os = new FileOutputStream(imgNames);
		Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
		Bitmap bitmap = BitmapFactory.decodeByteArray(imageData, 0,
				imageData.length);
		// decodeByteArray returns null for bytes it cannot decode, and that case is reported as
		// failed.
		if (bitmap != null) {
			bitmap.compress(format, 100, os);
			
			os.close();
			saveSuccess = true;
			SdkLogger.report("downloadpopupimg|" + messageKey + "|"
					+ getName() + "|success");
		} else {

			os.close();
			saveSuccess = false;
			SdkLogger.report("downloadpopupimg|" + messageKey + "|"
					+ getName() + "|failed");
		}
	}
}
