/*
 * Builds preview tiles for open browser windows from a list of LinearLayout containers, each with
 * its WebView as first child. getView reuses or inflates the row layout, then fills in the
 * screenshot, title, close button and active frame. Screenshots, the active position and click
 * handling all come from the WebViewTabActivity instance returned by getWebViewTabActivity, and
 * clicks report only the tile's list position. The adapter keeps the caller's list itself, so
 * getCount and getView see later changes to it.
 */
package jp.privatra.kb.client.webkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

import java.util.List;

import jp.privatra.kb.client.R;
import jp.privatra.kb.client.WebViewTabActivity;
import jp.privatra.kb.client.util.WebViewUtil;

/**
 * プレビュー一覧のAdapter
 */
public class WindowPreviewListAdapter extends BaseAdapter {

    private final static String TAG = "WindowPreviewListAdapter";

    private LayoutInflater inflater;
    private int resource;
    private List<LinearLayout> webViewList;


    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param resource プレビューのレイアウトリソースID
     * @param webViewList WebView一覧
     */
    public WindowPreviewListAdapter(@NonNull Context context, int resource, List<LinearLayout> webViewList) {
        // The inflater is fetched once and reused for every new row.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.resource = resource;
        this.webViewList = webViewList;
    }

    @Override
    public int getCount() {
        return webViewList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The list position doubles as the row id, matching the position passed to the click
        // handlers.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old contents, so each setter below overwrites every part it
        // shows.
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
        }

        // Assumes the first child of each container is a WebView; any other child makes this cast
        // throw.
        WebView webView = (WebView) webViewList.get(position).getChildAt(0);
        WebViewUtil webViewUtil = new WebViewUtil(webView);
        // Reads the WebView's title ahead of the getWindowTitle call below.
        webViewUtil.readWindowTitle();

        setImageView(convertView, webView, position);
        setWindowClose(convertView, position);
        setWindowTitle(convertView, webViewUtil.getWindowTitle());
        setPreviewFrame(convertView, position);

        return convertView;
    }

    /**
     * スクリーンショット画像の貼り付けと画像クリック時の処理登録を行う
     * @param convertView pageBaseレイアウト（枠組み）
     * @param webView ページのWebView
     * @param position  arrayListの位置
     */
    private void setImageView(View convertView, WebView webView, final int position) {
        ImageView preView = convertView.findViewById(R.id.window_preview);
        Bitmap webViewPreview = WebViewTabActivity.getWebViewTabActivity().getWebViewPreview(webView);
        // Without a bitmap the image is cleared so a recycled row does not keep another window's
        // screenshot.
        if (webViewPreview != null) {
            preView.setImageBitmap(webViewPreview);
        }
        else {
            preView.setImageDrawable(null);
        }

        // The listener is replaced on every bind, so a reused row reports its current position,
        // not an earlier one.
        preView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewTabActivity.getWebViewTabActivity().onClickWindowPreview(position);
            }
        });
    }

    /**
     * ウィンドウを閉じるボタンのクリック処理を設定する
     * @param convertView pageBaseレイアウト（枠組み）
     * @param position  arrayListの位置
     */
    private void setWindowClose(View convertView, final int position) {
        ImageButton windowClose = convertView.findViewById(R.id.window_close);

        // Like the preview click, only the position is passed; the activity decides which window
        // to close.
        windowClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebViewTabActivity.getWebViewTabActivity().onClickWindowClose(position);
            }
        });
    }

    /**
     * ウィンドウタイトルを設定する
     * @param convertView pageBaseレイアウト（枠組み）
     * @param title ウィンドウタイトル
     */
    private void setWindowTitle(View convertView, String title) {
        TextView windowTitle = convertView.findViewById(R.id.window_title);
        windowTitle.setText(title);
    }

    /**
     * アクティブ状態によるプレビューウィンドウの背景を設定する
     * @param convertView pageBaseレイアウト（枠組み）
     * @param position  arrayListの位置
     */
    private void setPreviewFrame(View convertView, int position) {
        boolean isActive = false;
        // Only the tile whose position equals the active one is framed as active. For example,
        // with active position 2, tile 2 gets window_preview_active and all others get
        // window_preview_inactive.
        if (position == WebViewTabActivity.getWebViewTabActivity().getActiveWindowPosition()) {
            isActive = true;
        }
        int frameResourceID;
        if (isActive) {
            frameResourceID = R.drawable.window_preview_active;
        }
        else {
            frameResourceID = R.drawable.window_preview_inactive;
        }
        // The drawable comes from the activity's resources with no theme, and it is set on the
        // frame view on every bind.
        Drawable frameDrawable = ResourcesCompat.getDrawable(WebViewTabActivity.getWebViewTabActivity().getResources(), frameResourceID, null);
        View windowFrame = convertView.findViewById(R.id.preview_frame);
        windowFrame.setBackground(frameDrawable);
    }
}
