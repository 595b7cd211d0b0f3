/*
 * Lets the signed-in user change their avatar, change their nickname, or open the password reset
 * screen. An avatar change goes from the picker dialog to the gallery or the camera, then to
 * ActivityCutPicture, and the result codes in RequestCode link each step in onActivityResult. A
 * nickname change goes out through HttpService and comes back through mHttpHandler, where msg.what
 * selects the error path or the response path. On success the activity broadcasts the change,
 * returns RESULT_OK and finishes.
 */
package com.evnelia.market.activity.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.content.CursorLoader;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldarix.tycushotapps.R;
import com.evnelia.imageloader.ImageDownloader;
import com.evnelia.market.MarketApplication;
import com.evnelia.market.MarketConstants;
import com.evnelia.market.json.JsonUtils;
import com.evnelia.market.model.account.Account;
import com.evnelia.market.online.HttpManager;
import com.evnelia.market.online.HttpService;
import com.evnelia.market.util.FileUtil;
import com.evnelia.market.util.GlobalUtil;
import com.evnelia.market.util.Pair;
import com.evnelia.market.util.StringUtil;
import com.evnelia.market.widget.DialogSelectPicture;

import java.io.File;

public class ActivityEditAccountInfo extends Activity{

    /**
     * Fixed file name, so each camera capture overwrites the same file in the head-picture
     * directory.
     */
    private final String capturePictureName = "HeadPicture.jpg";
    
    /**
     * Created in onCreate. It routes what 0 to processHttpError and what 1 to processHttpResponse
     * and ignores any other value.
     */
    private Handler mHttpHandler;
    
    private RelativeLayout headerTitleBackButton;
    private TextView headerTitleTextView;
    private ImageView mPortrait;
    private FrameLayout mNicknameInput;
    private EditText mNickNameEditText;
    private TextView mEditPortraitMsgView;
    private TextView mErrorMsgTextView;
    private View mEditPortraitView;
    private View mEditPswView;
    private View mPostEditView;
    private ImageDownloader mImageDownloader;
    
    private Account mAccount;
    /**
     * Holds the text that was sent, so that processHttpResponse can store that same value in
     * Account once the server accepts it.
     */
    private String newNickname;
    
    /**
     * Passed to showDialog when a nickname request starts and to removeDialog on either reply, so
     * both calls must use this same id.
     */
    private final int DIALOG_ID_BINDINGCONTACT = 202;
    /**
     * Sent as the request id with the nickname change and compared with QueuedRequest.requestId,
     * so replies to other requests are ignored.
     */
    private final int CACHE_ID_BINDING = 940;

    /**
     * Request codes that tell apart the three activity results handled in onActivityResult:
     * gallery pick, camera capture and crop.
     */
    public class RequestCode {
        static final int CHOOSE_IMAGE = 101;
        static final int CAPTURE_IMAGE = 102;
        static final int CUT_IMAGE = 103;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_account_info);

        // Creates the capture directory before any capture can be started, since the camera is
        // told to write into it.
        checkForNeededDir();

        mAccount = Account.getInstance(this);
        mImageDownloader = ((MarketApplication) this
                .getApplication()).getImageDownloader();
        mHttpHandler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                    processHttpError(msg);
                    break;

                case 1:
                    processHttpResponse(msg);
                    break;

                    default:
                        break;
                }

            }
        };
        initViews();
    }
    
    private void checkForNeededDir() {
        FileUtil.makeDir(MarketConstants.IMG_HEAD_PICTURE_CAMERA);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so a cancelled pick, capture or crop leaves the screen
        // unchanged.
        if(resultCode == RESULT_OK){
            switch (requestCode) {
            case RequestCode.CHOOSE_IMAGE:
                // Converts the gallery content URI to a file path, because the crop screen is
                // given a disk path here and not a URI.
                String picPath = getRealPathFromURI(data.getData());
                startCutImage(ActivityCutPicture.imageSource_diskfile,
                        null, picPath);
                break;

            case RequestCode.CAPTURE_IMAGE:
                // startCaptureImage deletes any earlier file before launching the camera, so if
                // this file exists it was written by this capture.
                File file = new File(getHeadNameForCaptureImage());
                // Without a saved capture file, fall back to the bitmap returned in the extras
                if (!isSDCardCanUse() || !file.exists()) {
                    Bundle picData = data.getExtras();
                    startCutImage(ActivityCutPicture.imageSource_memory,
                            picData, "");
                } else {
                    startCutImage(ActivityCutPicture.imageSource_diskfile,
                        null, file.getAbsolutePath());
                }
                break;

            case RequestCode.CUT_IMAGE:
                // The avatar URL is read from the shared Account when the crop screen returns, not
                // taken from the crop result intent.
                final String avatarUrl = Account.getInstance(this).getAccountInfo().avatarUrl;
                // The download and the broadcast wait 300 ms and run on the UI thread through the
                // portrait view's queue.
                mPortrait.postDelayed(new Runnable() {
                    
                    @Override
                    public void run() {
                        mImageDownloader.download(avatarUrl, mPortrait, ImageDownloader.IMAGE_TYPE_PORTRAIT);
                        broadcastForChangeHeadpicSuccess();
                    }
                }, 300);
                mEditPortraitMsgView.setText(R.string.text_change_headpicture);
                break;

            default:
                break;
            }
        }
    }
    
    private void startChooseImage() {
        Intent choose = new Intent();
        choose.setAction(Intent.ACTION_PICK);
        choose.setType("image/*");
        choose.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(choose, RequestCode.CHOOSE_IMAGE);
    }

    private void startCaptureImage() {
        // With external storage available, the camera is told to write to the fixed capture file.
        // Without it, no output URI is set and the image comes back in the result extras.
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (isSDCardCanUse()) {
            File imageFile = new File(getHeadNameForCaptureImage());
            if (imageFile.exists()) {
                imageFile.delete();
            }
            Uri uri = Uri.fromFile(imageFile);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        // If starting the camera fails, for example because no installed activity handles the
        // capture intent, a toast is shown instead.
        try {
            startActivityForResult(capture, RequestCode.CAPTURE_IMAGE);
        } catch (Exception e) {
            showNotHaveCapture();
        }
    }

    /**
     * imageSource tells ActivityCutPicture which argument to use: a disk file passes a path and a
     * null bundle, and memory passes the extras bundle and an empty path.
     */
    private void startCutImage(int imageSource, Bundle picData, String imagePath) {
        Intent cutImage = new Intent(this, ActivityCutPicture.class);
        cutImage.putExtra("imagesource", imageSource);
        cutImage.putExtra("imagepath", imagePath);
        cutImage.putExtra("bitmapdata", picData);
        startActivityForResult(cutImage, RequestCode.CUT_IMAGE);
    }

    private boolean isSDCardCanUse() {
        return FileUtil.isSDCardMounted();
    }

    private void showNotHaveCapture() {
        GlobalUtil.shortToast(ActivityEditAccountInfo.this, R.string.tips_startcapture_nothave);
    }

    private String getHeadNameForCaptureImage() {
        return MarketConstants.IMG_HEAD_PICTURE_CAMERA + "/" + capturePictureName;
    }

    private void broadcastForChangeHeadpicSuccess() {
        Intent intent = new Intent();
        intent.setAction("com.evnelia.market.ACTION_ADDORCHANGE_HEADPICTURE_SUCCESS");
        sendBroadcast(intent);
    }    
    
    private void showDialogForSelectPicture() {
        DialogSelectPicture selectPicture = new DialogSelectPicture(this);
        selectPicture.setButton1Selected(new DialogSelectPicture.OnButtonSelected () {
            @Override
            public void onSelected() {
                startChooseImage();
            }
        });
        selectPicture.setButton2Selected(new DialogSelectPicture.OnButtonSelected () {
            @Override
            public void onSelected() {
                startCaptureImage();
            }
        });
        selectPicture.show();
    }
    
    /**
     * Looks up the MediaStore DATA column for the URI and returns the first row. loadInBackground
     * runs the query on the calling thread.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = { Media.DATA };
        CursorLoader loader = new CursorLoader(this, contentUri, proj, null,
                null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }
    
    View.OnClickListener viewClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.account_edit_portrait_view:
                showDialogForSelectPicture();
                break;
                
            case R.id.account_edit_pws_view:
                ActivityReSetPassword.launch(ActivityEditAccountInfo.this);
                break;
                
            // An empty nickname is rejected locally: the keyboard is hidden and the input turns
            // red with an error text, and nothing is sent.
            case R.id.account_edit_post_view:
                newNickname = mNickNameEditText.getText().toString();
                
                if (!StringUtil.isEmpty(newNickname)) {
                    // The progress dialog stays up until processHttpError or processHttpResponse
                    // removes it.
                    showDialog(DIALOG_ID_BINDINGCONTACT);
                    HttpService.getInstance(ActivityEditAccountInfo.this).changeNickname(mAccount.getTicket(),
                            newNickname, CACHE_ID_BINDING, mHttpHandler);
                } else {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mNickNameEditText.getWindowToken(), 0);
                    mNicknameInput.setBackgroundResource(R.drawable.input_box_holo_red);
                    mErrorMsgTextView.setVisibility(View.VISIBLE);
                    mErrorMsgTextView.setText(R.string.nickname_formal_error);
                }
                break;
            case R.id.header_left_btn:
                finish();
                break;

            default:
                break;
            }
            
        }
    };
    
    private void initViews(){
        headerTitleTextView = (TextView)findViewById(R.id.header_title_tv);
        headerTitleTextView.setText(getResources().getText(R.string.personal_info));
        headerTitleBackButton = (RelativeLayout)findViewById(R.id.header_left_btn);
        headerTitleBackButton.setVisibility(View.VISIBLE);
        headerTitleBackButton.setOnClickListener(viewClickListener);
        
        mPortrait = (ImageView) findViewById(R.id.account_edit_portrait);
        mEditPortraitMsgView = (TextView) findViewById(R.id.account_edit_portrait_msg);
        mNicknameInput = (FrameLayout) findViewById(R.id.account_edit_nickname_input_root);
        mNickNameEditText = (EditText) findViewById(R.id.account_edit_nickname_input_edittext);
        // Tapping the field again clears the red error state set by a rejected post or by a server
        // error.
        mNickNameEditText.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                mNicknameInput.setBackgroundResource(R.drawable.input_box_holo_dark);
                mErrorMsgTextView.setVisibility(View.GONE);
            }
        });
        mEditPortraitView = findViewById(R.id.account_edit_portrait_view);
        mEditPortraitView.setOnClickListener(viewClickListener);
        mEditPswView = findViewById(R.id.account_edit_pws_view);
        mEditPswView.setOnClickListener(viewClickListener);
        mPostEditView = findViewById(R.id.account_edit_post_view);
        mPostEditView.setOnClickListener(viewClickListener);
        mErrorMsgTextView = (TextView) findViewById(R.id.account_edit_error_msg);
    }
    
    protected void processHttpError(Message msg) {
        removeDialog(DIALOG_ID_BINDINGCONTACT);
        GlobalUtil.shortToast(this,
                R.string.account_network_error);
    }
    
    /**
     * msg.obj is expected to be an HttpManager.QueuedRequest whose result is the raw JSON string.
     */
    protected void processHttpResponse(Message msg) {
        removeDialog(DIALOG_ID_BINDINGCONTACT);
        final HttpManager.QueuedRequest qr = (HttpManager.QueuedRequest) msg.obj;
        if (qr.requestId == CACHE_ID_BINDING) {
                Pair<Integer, String> changeNickNameResult = JsonUtils.getCommonReqResult((String)qr.result);
                // A first value of 0 means success, and second holds the server's message. A null
                // pair, or a failure with no message, only dismisses the dialog.
                if (changeNickNameResult != null && changeNickNameResult.first == 0) {
                    GlobalUtil.shortToast(this,
                            changeNickNameResult.second);
                    Account.getInstance(getApplicationContext())
                    .setNickname(newNickname);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mNickNameEditText.getWindowToken(), 0);
                    feedbackBindingIntent();
                } else if (changeNickNameResult != null && changeNickNameResult.second != null) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mNickNameEditText.getWindowToken(), 0);
                    mNicknameInput.setBackgroundResource(R.drawable.input_box_holo_red);
                    mErrorMsgTextView.setVisibility(View.VISIBLE);
                    mErrorMsgTextView.setText(changeNickNameResult.second);
                }
        }
    }
    
    /**
     * Broadcasts the nickname change, then returns RESULT_OK with an empty intent to the caller of
     * launchForResult and closes this screen.
     */
    private void feedbackBindingIntent() {
        Intent fbIntent = new Intent();
        fbIntent.setAction("com.evnelia.market.ACTION_CHANGE_NICKNAME_SUCCESS");
        sendBroadcast(fbIntent);
        Intent resultIntent = new Intent();
        setResult(RESULT_OK, resultIntent);
        finish();
    }
    
    /**
     * The caller's requestCode comes back in its onActivityResult, with RESULT_OK only after a
     * successful nickname change.
     */
    public static void launchForResult(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, ActivityEditAccountInfo.class);
        activity.startActivityForResult(intent, requestCode);
    }
}
