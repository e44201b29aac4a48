package com.cyvirel.aipindou.core

import org.junit.Assert.assertEquals
import org.junit.Test

class TwTest {

    @Test
    fun phrasesWinOverSingleCharacters() {
        // 相册 / 账号 are phrases; 保存 到 have no traditional form of their own
        assertEquals("保存到相簿", Tw.convert("保存到相册"))
        assertEquals("帳號和密碼都要填", Tw.convert("账号和密码都要填"))
        assertEquals("選一張照片", Tw.convert("选一张照片"))
        assertEquals("AI 補畫 ✨", Tw.convert("AI 补画 ✨"))
        assertEquals("", Tw.convert(""))
    }
}
