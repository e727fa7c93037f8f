/*
 * Joins key, name and a 1/0 mic flag with commas. Changes to any other field leave the signature
 * unchanged.
 */
package com.quavinia.thadmin.ui

// 网格项签名:取 key/名字/麦 三字段
internal object GridItemSignature : (CallActivity.GridItem) -> CharSequence {
    override fun invoke(item: CallActivity.GridItem): CharSequence = "${item.key},${item.name},${if (item.micOn) 1 else 0}"
}
