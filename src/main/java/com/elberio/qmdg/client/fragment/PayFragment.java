/*
 * Sets the inherited field type to 3 in the constructor, before the fragment is attached.
 */
package com.elberio.qmdg.client.fragment;

/**
 * 待支付列表Fragment：与已报名列表相同，只是活动类型为3
 */
public class PayFragment extends SignedFragment {

    public PayFragment() {
        type = 3; //待支付的活动类型
    }
}
