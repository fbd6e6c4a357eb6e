package com.soltario.nxzd.wxapi;

import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信分享回调
 * */
public class WXEntryActivity extends WXCallbackActivity {

}
