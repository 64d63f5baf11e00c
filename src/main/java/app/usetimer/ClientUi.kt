/*
 * Provides shared client UI pieces: a focus-ring modifier, a heading-styled title, and a
 * navigation component that shows one destination list either as a side rail or as a rounded
 * bottom bar. All colours come from LocalClientColors. Each navigation item is marked selected
 * when the current tab equals its index, and a click passes that index back through choose. Both
 * navigation layouts apply clientFocus with sidebar set, so their focus rings use the sidebar
 * colours.
 */
package app.usetimer

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Draws a two-tone focus ring behind the element while it holds focus.
fun Modifier.clientFocus(sidebar: Boolean = false): Modifier = composed {
	// composed gives each element its own remembered flag. hasFocus is also true while a child
	// holds focus, and drawBehind reads the flag so the ring redraws when focus changes.
	val focused = remember { mutableStateOf(false) }
	val colors = LocalClientColors.current
	val outline = if (sidebar) colors.sidebarFocus else colors.focus
	// With sidebar set, the inner band takes the sidebar background so it blends with the
	// navigation container.
	val inside = if (sidebar) colors.sidebar else MaterialTheme.colorScheme.surface
	onFocusChanged { focused.value = it.hasFocus }.drawBehind {
		if (focused.value) {
			// Both strokes are centred on their rectangle's edge. With stroke = 4px, the inside
			// band covers 6px on each side of the bounds, and the outline, inset by 8px with width
			// 4px, covers 6px to 10px inward, so the two bands touch. coerceAtLeast keeps the
			// inset size from going negative on elements smaller than 8dp.
			val stroke = 2.dp.toPx()
			drawRect(inside, style = Stroke(stroke * 3f))
			drawRect(
				outline,
				topLeft = Offset(stroke * 2f, stroke * 2f),
				size = Size((size.width - stroke * 4f).coerceAtLeast(0f), (size.height - stroke * 4f).coerceAtLeast(0f)),
				style = Stroke(stroke)
			)
		}
	}
}
@Composable
fun SectionTitle(text: String) {
	// The heading semantics let accessibility services jump between section titles.
	Text(
		text = text,
		style = MaterialTheme.typography.titleMedium,
		color = LocalClientColors.current.title,
		modifier = Modifier.semantics { heading() }
	)
}
// Navigation rail when sidebar is set, otherwise a bottom navigation bar (same destinations).
@Composable
fun ClientNavigation(tab: Int, choose: (Int) -> Unit, sidebar: Boolean) {
	val colors = LocalClientColors.current
	if (sidebar) {
		// The rail has a fixed 120dp width, and verticalScroll keeps every destination reachable
		// when the items are taller than the screen.
		NavigationRail(
			modifier = Modifier
				.width(120.dp)
				.fillMaxHeight()
				.verticalScroll(rememberScrollState()),
			containerColor = colors.sidebar,
			contentColor = colors.sidebarText
		) {
			ClientDestinations.forEach { item ->
				val selected = tab == item.index
				NavigationRailItem(
					selected = selected,
					onClick = { choose(item.index) },
					icon = { Icon(painterResource(item.icon), null, Modifier.size(20.dp)) },
					label = { DestinationLabel(item) },
					alwaysShowLabel = true,
					modifier = Modifier
						.fillMaxWidth()
						.heightIn(min = 48.dp)
						.clientFocus(sidebar = true),
					colors = NavigationRailItemDefaults.colors(
						selectedIconColor = colors.sidebarText,
						selectedTextColor = colors.sidebarText,
						indicatorColor = colors.sidebarSelected,
						unselectedIconColor = colors.sidebarMuted,
						unselectedTextColor = colors.sidebarMuted
					)
				)
			}
		}
	} else {
		// Padding plus the 30dp clip make the bar float as a pill, and a tonalElevation of 0 keeps
		// the container colour free of elevation tint.
		NavigationBar(
			modifier = Modifier
				.padding(horizontal = 10.dp, vertical = 8.dp)
				.clip(RoundedCornerShape(30.dp)),
			containerColor = colors.sidebar,
			contentColor = colors.sidebarText,
			tonalElevation = 0.dp
		) {
			ClientDestinations.forEach { item ->
				val selected = tab == item.index
				NavigationBarItem(
					selected = selected,
					onClick = { choose(item.index) },
					icon = { Icon(painterResource(item.icon), null, Modifier.size(20.dp)) },
					label = { DestinationLabel(item) },
					alwaysShowLabel = true,
					modifier = Modifier.heightIn(min = 48.dp).clientFocus(sidebar = true),
					colors = NavigationBarItemDefaults.colors(
						selectedIconColor = colors.sidebarText,
						selectedTextColor = colors.sidebarText,
						indicatorColor = colors.sidebarSelected,
						unselectedIconColor = colors.sidebarMuted,
						unselectedTextColor = colors.sidebarMuted
					)
				)
			}
		}
	}
}
