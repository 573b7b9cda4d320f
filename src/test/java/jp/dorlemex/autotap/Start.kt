package jp.dorlemex.autotap

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.WindowManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * 起動例（mvn -B test -Dtest=Start）：端末の代わりの Robolectric で MainActivity を開き、
 * TapService をつないで、画面とフローティングパネルの絵を target/ に PNG で書く。
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun start() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        val service = Robolectric.setupService(TapService::class.java)
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        shadowOf(Looper.getMainLooper()).idle()
        val panel = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java)).views.last()
        for ((name, v) in listOf("screen" to screen, "panel" to panel)) {
            val f = File("target/$name.png")
            Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
                .compress(Bitmap.CompressFormat.PNG, 100, f.outputStream())
            println(f.absolutePath)
        }
    }
}
