package jp.privatra.kb.client.addon.device.editor;

/**
 * 画像編集画面（ImageEditorViewを表示するActivity）のインターフェース
 */
public interface ImageEditorActivityIF {

    /**
     * @return フリーハンドの線の太さ
     */
    int getLineWedth();
}
