package com.cyvirel.aipindou

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import com.cyvirel.aipindou.core.AppViewModel
import com.cyvirel.aipindou.ui.AppShell

/** 唯一的页面：把 AppViewModel 交给 Compose 外壳。 */
class MainActivity : ComponentActivity() {

    private val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { AppShell(viewModel) }
    }
}
