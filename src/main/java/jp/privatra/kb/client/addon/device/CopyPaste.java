package jp.privatra.kb.client.addon.device;

/**
 * コピー・貼り付けの拡張（_copy_paste）。
 * ページ向けのAPIは本プロジェクトに無い。
 */
public class CopyPaste {
}
