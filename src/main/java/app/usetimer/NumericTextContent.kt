/*
 * Draws a string left-aligned in the client numeric font; NumericText builds a NumericTextContent
 * on each call and renders it at once.
 */
package app.usetimer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign

internal class NumericTextContent(
    private val style: TextStyle,
    private val value: String,
    private val modifier: Modifier,
) {
    @Composable
    fun Content() {
        Text(
            text = value,
            modifier = modifier,
            style = style.copy(fontFamily = ClientNumericFont),
            textAlign = TextAlign.Left,
        )
    }
}

@Composable
fun NumericText(text: String, style: TextStyle, modifier: Modifier = Modifier) = NumericTextContent(style, text, modifier).Content()
