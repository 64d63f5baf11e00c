package app.usetimer

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign

private class NumericTextContent(
    private val style: TextStyle,
    private val value: String,
    private val modifier: Modifier,
) {
    @Composable
    fun Content() {
        Text(
            text = value,
            modifier = modifier,
            style = style.copy(fontFamily = clientNumericFont),
            textAlign = TextAlign.Left,
        )
    }
}
