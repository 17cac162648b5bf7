package com.evneza.teleprompter

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tab bar at the top of the home screen: the tab items with their indicators,
// the search toggle, and the sort button with its menu.
@Composable
private fun HomeTabBar(
    selected: HomeTab,
    onSelected: (HomeTab) -> Unit,
    totalCount: Int,
    searchVisible: Boolean,
    onSearchToggle: () -> Unit,
    menuOpen: Boolean,
    onMenuOpen: (Boolean) -> Unit,
    currentSort: HomeSort,
    onSortSelected: (HomeSort) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Tabs appear in enum declaration order.
        HomeTab.entries.forEach { tab ->
            val active = tab == selected
            Column(
                modifier = Modifier
                    .testTag(tab.testTag)
                    .clickable { onSelected(tab) }
                    .padding(horizontal = 9.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only the ALL tab carries the count, e.g. its label followed by " 42" when
                // totalCount is 42.
                val label = if (tab == HomeTab.ALL) "${tab.label} $totalCount" else tab.label
                Text(
                    text = label,
                    color = if (active) CreatorPalette.primary else CreatorPalette.inkMuted,
                    fontSize = 18.sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal
                )
                Spacer(Modifier.height(5.dp))
                // Every tab draws its indicator, transparent when inactive, so all tabs keep the
                // same height and the labels don't shift when the selection changes.
                Box(
                    modifier = Modifier
                        .width(30.dp)
                        .height(3.dp)
                        .background(
                            color = if (active) CreatorPalette.primary else Color.Transparent,
                            shape = RoundedCornerShape(2.dp)
                        )
                )
            }
        }
        // The weighted spacer takes all free width, so the search and sort buttons always sit at
        // the right end whatever the tab labels' widths.
        Spacer(Modifier.weight(1f))
        RoundIconButton(
            "search",
            "home-search-toggle",
            if (searchVisible) CreatorPalette.primary else CreatorPalette.ink,
            onSearchToggle
        )
        // The Box wraps the sort button and its menu together so the dropdown opens anchored to
        // that button.
        Box {
            // This button only ever opens the menu; the menu closes only through dismissal or
            // picking an item.
            RoundIconButton(
                "filter",
                "home-sort",
                if (menuOpen) CreatorPalette.primary else CreatorPalette.ink,
                { onMenuOpen(true) }
            )
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { onMenuOpen(false) }
            ) {
                HomeSort.entries.forEach { sort ->
                    val chosen = sort == currentSort
                    // Picking a sort applies it and then closes the menu, since the caller owns
                    // menuOpen.
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = sort.label,
                                color = if (chosen) CreatorPalette.primary else CreatorPalette.ink,
                                fontWeight = if (chosen) FontWeight.SemiBold else FontWeight.Normal
                            )
                        },
                        onClick = {
                            onSortSelected(sort)
                            onMenuOpen(false)
                        }
                    )
                }
            }
        }
    }
}
