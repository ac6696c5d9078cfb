/*
 * Holds references to the views of one chapter row so an adapter can look them up once and reuse
 * them when the row is recycled; it has no behaviour of its own.
 */
package it.dordalix.booktab.adapter;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class KitabooChapterHolder {
    public TextView tv_title;
    public TextView tv_caption;
    public ImageView iv_unit_upgrade;
    public TextView tv_unit_cover_unitsize;
    public ImageView iv_download_read;
    public View tv_unit_cover_dw_all;
    public View               btn_delete_unit;

    public View               ll_container;

    public RelativeLayout     rl_main_container;
    public RelativeLayout     v_alpha;
    public Button             btn_scegli_cosa_scaricare;
}
