package br.com.velnevo.android.tvmovel;

/**
 * TV画面の読み取り方法
 */
public enum ReadMode {
    READ_ACCESSIBILITY
}
