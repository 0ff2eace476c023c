/*
 * Compose screens for managing and browsing addons. The settings screen lists installed addons, or
 * fetches the Official or Community directory by tab, and filters the rows by type and search
 * text. Its local `opened` catalog swaps the whole screen for the catalog browser. The shelf and
 * its loader share the same `MutableState` holders, so the shelf's own first load and its
 * scroll-driven loads update the same title list and flags. The source picker groups the state's
 * sources by addon and filters them by the chosen provider.
 */
package com.rentalin.tv.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.rentalin.tv.data.AddonCatalog
import com.rentalin.tv.data.MediaItemUi
import com.rentalin.tv.data.TvAddonRepository
import com.rentalin.tv.data.contentKey
import com.rentalin.tv.data.objects
import com.rentalin.tv.data.strings
import com.rentalin.tv.torrent.AddonProtocol
import com.rentalin.tv.torrent.TorrentPreferences
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Lets the screens below call `Button` while the `PhantomButton` styling is applied.
 */
@Composable internal fun Button(onClick:()->Unit,modifier:Modifier=Modifier,enabled:Boolean=true,content:@Composable RowScope.()->Unit)=PhantomButton(onClick,modifier,enabled=enabled,content=content)

/**
 * Holds all settings-screen UI state locally. `tab` and `refresh` drive directory fetches, `q` and
 * `type` filter rows, `add` and `input` control the install dialog, and `opened` switches to a
 * catalog browser.
 */
@Composable fun AddonSettingsScreen(state:RentaLinTvState, vm:RentaLinTvViewModel) {
    val context=LocalContext.current; var tab by remember{mutableStateOf("Installed")}; var q by remember{mutableStateOf("")}; var type by remember{mutableStateOf("all")}; var input by remember{mutableStateOf("")}; var error by remember{mutableStateOf<String?>(null)}; var add by remember{mutableStateOf(false)}; var directory by remember{mutableStateOf(emptyList<TorrentPreferences.Addon>())}; var loading by remember{mutableStateOf(false)}; var refresh by remember{mutableIntStateOf(0)}; var opened by remember{mutableStateOf<AddonCatalog?>(null)}
    // Back closes the innermost layer first: an open catalog, then the install dialog. Only then
    // does it return home through `loadHome`.
    BackHandler{ when{opened!=null->opened=null;add->add=false;else->vm.loadHome()} }
    // Reruns whenever the tab changes or `refresh` is incremented, so a retry reloads the same
    // tab. The Installed tab fetches nothing and only clears the directory. Cancellation is
    // rethrown so that leaving a tab mid-load does not show an error.
    LaunchedEffect(tab,refresh){ directory=emptyList();error=null; if(tab=="Official"||tab=="Community"){loading=true;try{directory=vm.addonRepository.directory(tab)}catch(e:CancellationException){throw e}catch(e:Exception){error="Could not load addons. Check your connection and try again."}finally{loading=false}} }
    // `opened` is a delegated var and cannot be smart-cast. The local copy lets the else branch
    // pass a non-null catalog.
    val repository=vm.addonRepository; val selected=opened
    if(selected==null){
    // Install stays disabled for a blank link or while the state reports an addon operation in
    // progress. The dialog closes as soon as install is requested.
    if(add) PhantomDialog({add=false},{Text("Install addon manifest")},{Column(verticalArrangement=Arrangement.spacedBy(18.dp)){Text("Paste a manifest link, including any configuration from your phone.",color=MaterialTheme.colorScheme.onSurfaceVariant);OutlinedTextField(input,{input=it},Modifier.fillMaxWidth(),shape=RoundedCornerShape(12.dp),singleLine=true,label={Text("Manifest link")})}},{CinemaAction("Install",onClick={vm.installAddon(input);add=false},selected=true,enabled=input.isNotBlank()&&!state.addonBusy)},{CinemaAction("Cancel",onClick={add=false})})
    // Switching tabs resets the search text and type filter, so a new tab starts unfiltered.
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(0.dp, 24.dp, 0.dp, 0.dp), Arrangement.Top, Alignment.Start){Text("Addons",modifier=Modifier.padding(horizontal=32.dp),style=MaterialTheme.typography.headlineLarge);Row(Modifier.padding(horizontal=32.dp,vertical=20.dp),horizontalArrangement=Arrangement.spacedBy(12.dp),verticalAlignment=Alignment.Top){listOf("Installed","Official","Community").forEach{label->CinemaAction(label,onClick={tab=label;q="";type="all"},selected=tab==label)}}
    // The actions panel receives one callback that opens the install dialog and one that bumps
    // `refresh` to reload the current tab.
    LazyColumn(Modifier.weight(1f).fillMaxWidth(),verticalArrangement=Arrangement.spacedBy(20.dp),contentPadding=PaddingValues(32.dp)){item{AddonPanel{AddonActions(state,vm,{add=true}){refresh++}}}
        state.addonMessage?.let{item{Text(it)}}
        state.addonSyncError?.let{item{Text(it)}}
        item{SearchField(q,tab){q=it}}
        item{AddonFilterRow(type){type=it}}
        val raw=if(tab=="Installed") state.addons else directory
        // A row passes when `type` is "all" or appears in the manifest's `types` array. "tv" also
        // accepts "channel". The trimmed query must also occur, ignoring case, in "name
        // description". For example, q " Anime " with type "tv" keeps an addon typed ["channel"]
        // whose description mentions anime. A blank query matches everything.
        val rows=raw.filter{val types=it.info.optJSONArray("types").strings(); (type=="all"||types.contains(type)||(type=="tv"&&types.contains("channel")))&&"${it.name} ${it.description}".contains(q.trim(),true)}
        if(loading) item{AddonRowsLoadingSection()}
        error?.let{item{ErrorRow(it){refresh++} }}
        // The list header is shown only once the tab has loaded without error.
        if(!loading&&error==null) item{AddonList(rows,tab)}
        // The manifest is the lazy-list key, so each manifest must appear only once in `rows`.
        // Configure pre-fills the dialog with the given link and reopens it.
        items(rows,key={it.manifest}){addon->AddonRow(addon,state,vm,context,onConfigure={input=it;add=true},onBrowse={opened=it})}
        // The empty message appears only after a successful load that leaves no rows.
        if(rows.isEmpty()&&!loading&&error==null) item{EmptyAddons(tab,q,type)}}}
    } else AddonCatalogScreen(selected,repository,{opened=null},{vm.openDetails(it)},{vm.installAddon(it.manifest)})
}

/**
 * A rounded surface card with a 1dp outline, used to group addon controls.
 */
@Composable internal fun AddonPanel(content:@Composable ColumnScope.()->Unit){Column(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface,RoundedCornerShape(16.dp)).border(1.dp,MaterialTheme.colorScheme.outlineVariant,RoundedCornerShape(16.dp)).padding(22.dp),verticalArrangement=Arrangement.spacedBy(16.dp),content=content)}

/** Panel-shaped shimmer blocks, shown while a directory tab loads. */
@Composable fun AddonRowsLoadingSection(){Column(verticalArrangement=Arrangement.spacedBy(20.dp)){repeat(3){ShimmerBlock(Modifier.fillMaxWidth().height(132.dp),16.dp)}}}

/**
 * Every piece of paging state is remembered under `catalog.key`, so a different catalog starts
 * from an empty list at offset zero. A catalog is paged only if its extras declare a "skip" field.
 */
@Composable fun AddonShelf(catalog:AddonCatalog,repository:TvAddonRepository,onOpen:(MediaItemUi)->Unit,onBrowse:(AddonCatalog)->Unit){
    val key=catalog.key
    val titles=remember(key){mutableStateOf(emptyList<MediaItemUi>())}; val items by titles
    val failure=remember(key){mutableStateOf<String?>(null)}; val error by failure
    val done=remember(key){mutableStateOf(false)}; val exhausted by done
    val busy=remember(key){mutableStateOf(false)}; val loading by busy
    val skip=remember(key){mutableIntStateOf(0)}
    val pager=rememberLazyListState()
    val scope=rememberCoroutineScope()
    val paged=remember(key){AddonProtocol.catalogExtras(catalog.json).objects().any{it.optString("name")=="skip"}}
    // Binds this shelf's state holders to the shared page loader.
    suspend fun next()=addonShelfLoadMore(repository,catalog,paged,busy,done,failure,skip,titles)
    // After the first page, load more once the last visible title is within five of the end
    LaunchedEffect(catalog.key){next();snapshotFlow(AddonShelfVisibleRange(pager,titles)).collect(AddonShelfLoadMoreCollector(failure,repository,catalog,paged,busy,done,skip,titles))}
    Column(Modifier.fillMaxWidth(),verticalArrangement=Arrangement.spacedBy(12.dp),horizontalAlignment=Alignment.Start){
        Text(catalog.name,style=MaterialTheme.typography.titleLarge)
        // The error text doubles as a retry button that loads the next page.
        error?.let{CinemaAction(it,onClick={scope.launch{next()}})}
        // Shimmer only covers the first load; later pages append without a placeholder.
        if(loading&&items.isEmpty()) MediaRowLoadingSection()
        if(exhausted&&items.isEmpty()) Text("No titles in this catalog",color=MaterialTheme.colorScheme.onSurfaceVariant)
        // Item keys match the dedupe key used by the loader, so titles already removed as repeats
        // cannot collide. "Browse all" appears only once titles exist.
        LazyRow(horizontalArrangement=Arrangement.spacedBy(18.dp),contentPadding=PaddingValues(start=0.dp,top=0.dp,end=32.dp,bottom=12.dp),state=pager){items(items,key={"${it.addonType}:${it.contentKey}"}){MediaCard(it,onOpen)};if(items.isNotEmpty())item(key="browse"){CinemaAction("Browse all",onClick={onBrowse(catalog)})}}
    }
}

/** One page of a shelf; the shelf's own next() and its scroll collector both come here. */
internal suspend fun addonShelfLoadMore(repository:TvAddonRepository,catalog:AddonCatalog,paged:Boolean,busy:MutableState<Boolean>,exhausted:MutableState<Boolean>,error:MutableState<String?>,offset:MutableIntState,titles:MutableState<List<MediaItemUi>>){
    // The guard stops overlapping requests from `next()` and the scroll collector. It also stops
    // any call after the catalog is marked exhausted.
    if(busy.value||exhausted.value)return;busy.value=true;error.value=null
    // `offset` grows by the count `catalogPage` reports, not by unique titles. A "skip" parameter
    // is sent only after the first page. Merging keeps the first copy of each type:contentKey. The
    // shelf is exhausted when the catalog is unpaged, the page is empty, or no new title arrived.
    // Example: 20 titles plus a page of 20 with 5 new gives 25 titles, more to load. A page of
    // only repeats ends loading.
    try{val(page,count)=repository.catalogPage(catalog,if(offset.intValue>0)mapOf("skip" to offset.intValue.toString()) else emptyMap());offset.intValue+=count;val seen=HashSet<String>();val unique=(titles.value+page).filter{seen.add("${it.addonType}:${it.contentKey}")};exhausted.value=!(paged&&page.isNotEmpty()&&unique.size!=titles.value.size);titles.value=unique}catch(e:CancellationException){throw e}catch(e:Exception){error.value="Catalog unavailable. Retry"}finally{busy.value=false}
}

/**
 * `extra` collects filter edits and `active` holds the applied ones. The effect refetches only
 * when `active` or `skip` changes, so edits take effect only when applied.
 */
@Composable fun AddonCatalogScreen(catalog:AddonCatalog,repository:TvAddonRepository,onBack:()->Unit,onOpen:(MediaItemUi)->Unit,onInstall:(TorrentPreferences.Addon)->Unit){
    val key=catalog.key
    var extra by remember(key){mutableStateOf(mapOf<String,String>())}; var active by remember(key){mutableStateOf(mapOf<String,String>())}; var skip by remember(key){mutableIntStateOf(0)}; var items by remember(key){mutableStateOf(emptyList<MediaItemUi>())}; var addons by remember(key){mutableStateOf(emptyList<TorrentPreferences.Addon>())}; var loading by remember{mutableStateOf(false)}; var error by remember{mutableStateOf<String?>(null)}; var more by remember(key){mutableStateOf(true)}
    val fields=remember(key){AddonProtocol.catalogExtras(catalog.json).objects()}
    // True while any field marked `isRequired` lacks a non-blank applied value. The effect then
    // skips fetching and leaves both lists empty.
    val missing=fields.any{it.optBoolean("isRequired")&&active[it.optString("name")].isNullOrBlank()}
    BackHandler(onBack=onBack)
    // Each run replaces the current page rather than appending to it. An "addon_catalog" resource
    // fills `addons`, anything else fills `items`. `more` is true only when that page came back
    // non-empty.
    LaunchedEffect(catalog.key,active,skip){items=emptyList();addons=emptyList();error=null;if(missing)return@LaunchedEffect;loading=true;try{val query=active+if(skip>0)mapOf("skip" to skip.toString()) else emptyMap();if(catalog.resource=="addon_catalog")addons=repository.addonDirectory(catalog,query)else items=repository.catalog(catalog,query);more=if(catalog.resource=="addon_catalog")addons.isNotEmpty()else items.isNotEmpty()}catch(e:CancellationException){throw e}catch(e:Exception){error=e.localizedMessage?:"Catalog unavailable"}finally{loading=false}}
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(32.dp),verticalArrangement=Arrangement.spacedBy(10.dp)){
        Row(horizontalArrangement=Arrangement.spacedBy(16.dp),verticalAlignment=Alignment.Top){Button(onBack){Text("Back")};Text(catalog.name,style=MaterialTheme.typography.headlineSmall)}
        // "skip" is driven by the page buttons and is hidden from the filter editors. Applying
        // filters resets to the first page.
        LazyRow(horizontalArrangement=Arrangement.spacedBy(12.dp)){items(fields.filter{it.optString("name")!="skip"}.size){FilterField(fields.filter{it.optString("name")!="skip"}[it],extra){extra=extra+it}};item{FilterAction(active,extra){active=it;skip=0}}}
        if(missing)Text("Choose the required catalog filters.");if(loading)ShimmerBlock(Modifier.fillMaxWidth().height(48.dp))
        error?.let{Text(it)}
        // Both lists share one grid; per resource type, only one of them is filled by the effect.
        LazyVerticalGrid(GridCells.Adaptive(140.dp),modifier=Modifier.weight(1f),verticalArrangement=Arrangement.spacedBy(16.dp),horizontalArrangement=Arrangement.spacedBy(16.dp)){items(items,key={"${it.addonType}:${it.contentKey}"}){MediaCard(it,onOpen)};items(addons,key={it.manifest}){AddonCard(it,onInstall)}}
        // Next advances `skip` by the size of the current page; for example, 100 items move skip
        // from 0 to 100. Next exists only for catalogs that declare "skip", and First returns to
        // offset zero.
        Row(horizontalArrangement=Arrangement.spacedBy(12.dp),verticalAlignment=Alignment.Top){Button({skip=0},enabled=skip>0&&!loading){Text("First")};if(fields.any{it.optString("name")=="skip"})Button({skip+=maxOf(items.size,addons.size)},enabled=more&&!loading&&!missing){Text("Next Page")}}
    }
}

/**
 * A null provider shows every source. Each chip is the first source for its `addonId`, and
 * selecting one filters the list to that addon's sources. Messages reported by `SourceRow` appear
 * above the list.
 */
@Composable fun AddonSourcePicker(state:RentaLinTvState,vm:RentaLinTvViewModel){val context=LocalContext.current;var message by remember{mutableStateOf<String?>(null)};var provider by remember{mutableStateOf<String?>(null)};BackHandler{vm.dismissSources()};Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(36.dp),verticalArrangement=Arrangement.spacedBy(12.dp)){Text("Choose a source",style=MaterialTheme.typography.headlineMedium);Button({vm.dismissSources()}){Text("Close")};LazyRow(horizontalArrangement=Arrangement.spacedBy(12.dp)){item{ProviderChip(null,provider){provider=it}};items(state.sources.distinctBy{it.addonId}.size){ProviderChip(state.sources.distinctBy{it.addonId}[it],provider){provider=it}}};message?.let{Text(it)};LazyColumn(verticalArrangement=Arrangement.spacedBy(10.dp)){val indices=state.sources.indices.filter{provider==null||state.sources[it].addonId==provider};items(indices.size){SourceRow(state.sources[indices[it]],context,vm){message=it}}}}}
