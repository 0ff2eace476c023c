package com.rentalin.tv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * Title search: the query field, then a poster grid of the results, with the rail drawn over the
 * left edge (it highlights Search while this page is open). Every keystroke goes to the view
 * model, which debounces it; results of both the catalogue and the add-ons arrive together.
 */
@Composable
fun SearchPage(state: RentaLinTvState, vm: RentaLinTvViewModel, navExpanded: MutableState<Boolean>) {
    val field = remember { FocusRequester() }
    val content = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    val search = remember(vm) { SearchAction(vm) }
    val open = remember(vm) { OpenDetailsAction(vm) }
    // The catalogue and the add-ons can return the same title; grid keys must be unique.
    val results = remember(state.searchResults) { state.searchResults.distinctBy(SearchItemKeyFunction) }
    LaunchedEffect(Unit) { field.requestFocusSafely() }
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        Column(
            Modifier.fillMaxSize().padding(start = 96.dp, end = 24.dp, top = 28.dp).focusRequester(content).focusGroup().onFocusChanged(CollapseOnFocus(navExpanded)),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Search", style = MaterialTheme.typography.headlineLarge)
            OutlinedTextField(
                value = state.searchQuery,
                onValueChange = search,
                modifier = Modifier.fillMaxWidth().focusRequester(field),
                label = { Text("Search movies and TV shows") },
                leadingIcon = { Icon(Icons.Filled.Search, null) },
                singleLine = true,
                shape = RoundedCornerShape(12.dp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                // The keyboard's search key moves on to the results.
                keyboardActions = KeyboardActions(onSearch = { focusManager.moveFocus(FocusDirection.Down) }),
            )
            val error = state.error
            when {
                state.searchLoading -> MediaRowLoadingSection()
                error != null -> Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    ErrorText(error)
                    CinemaAction("Retry", { search(state.searchQuery) })
                }
                state.searchQuery.isBlank() -> SubtitleText("Type a title to search the catalogue and your add-ons.")
                results.isEmpty() -> SubtitleText("No results for “${state.searchQuery.trim()}”.")
            }
            LazyVerticalGrid(GridCells.Adaptive(150.dp), contentPadding = PaddingValues(bottom = 32.dp), verticalArrangement = Arrangement.spacedBy(24.dp), horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                val cell = SearchGridItemContent(results, open, navExpanded)
                items(results.size, key = { SearchItemKeyFunction(results[it]) }) { cell(this, it) }
            }
        }
        PhantomNavigationRail(navExpanded.value, { navExpanded.value = it }) { content.requestFocus() }
    }
}
