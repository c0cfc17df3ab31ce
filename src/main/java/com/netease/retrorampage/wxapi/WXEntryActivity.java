/*
 * Declares a subclass that adds nothing; all behavior comes from the inherited
 * WeChatEntryActivity.
 */
package com.netease.retrorampage.wxapi;

import com.netease.mpay.oversea.thirdapi.WeChatEntryActivity;

public class WXEntryActivity extends WeChatEntryActivity{
    // 不需要写任何代码
}
