package br.com.velnevo.android.tvmovel;

/**
 * DataSender が使うログ出力 (Log と同じもの)
 */
public class Logger extends Log {
}
