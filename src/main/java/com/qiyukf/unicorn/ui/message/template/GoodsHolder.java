/*
 * Displays a goods template message by handing its data to GoodsViews, which looks up the image
 * and five text views once from the content view. bindContent first runs the TemplateHolder
 * background step and then fills the image and texts.
 */
package com.qiyukf.unicorn.ui.message.template;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.qiyukf.nim.uikit.ImageLoadHelper;
import com.qiyukf.nim.uikit.common.util.screen.ScreenUtils;
import com.qiyukf.unicorn.R;
import com.qiyukf.unicorn.template.message.GoodsTemplate;

public class GoodsHolder extends TemplateHolder {

    private GoodsViews goodsView;


    @Override
    protected final int getLayoutId() {
        return R.layout.ysf_message_item_goods;
    }

    @Override
    protected final void findViews() {
        View contentView = findView(R.id.ysf_goods_content);
        // The view lookups happen once per holder, and bind only sets values, so the same
        // GoodsViews is reused for each message bound here.
        this.goodsView = new GoodsViews(contentView);
    }

    @Override
    protected final void bindContent() {
        super.bindContent();

        GoodsTemplate attachment = (GoodsTemplate) message.getAttachment();

        this.goodsView.bind(attachment.getData());
    }

    /**
     * Because it is public and static, it can bind any view that contains these six ids, not only
     * this holder's layout.
     */
    public static final class GoodsViews {

        private ImageView image;
        private TextView name;
        private TextView sku;
        private TextView price;
        private TextView count;
        private TextView state;

        public GoodsViews(View itemView) {
            this.image = (ImageView) itemView.findViewById(R.id.ysf_iv_goods_img);
            this.name = (TextView) itemView.findViewById(R.id.ysf_tv_goods_name);
            this.sku = (TextView) itemView.findViewById(R.id.ysf_tv_goods_sku);
            this.price = (TextView) itemView.findViewById(R.id.ysf_tv_goods_price);
            this.count = (TextView) itemView.findViewById(R.id.ysf_tv_goods_count);
            this.state = (TextView) itemView.findViewById(R.id.ysf_tv_goods_state);
        }

        public final void bind(GoodsTemplate.GoodsTemplateData data) {
            // The image is loaded into a 60 dp square, converted to pixels.
            int imageSize = ScreenUtils.dpToPx(60);
            ImageLoadHelper.loadInto(data.getImage(), image, imageSize, imageSize);
            this.name.setText(data.getName());
            // The sku view shows data.getStock().
            this.sku.setText(data.getStock());
            this.price.setText(data.getPrice());
            this.count.setText(data.getCount());
            this.state.setText(data.getStatus());
        }
    }
}
