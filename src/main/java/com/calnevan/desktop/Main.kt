/*
 * Runs the desktop client: main opens one fixed-size, borderless window whose whole interface is
 * DesktopApp. DesktopApp keeps its state in Compose state and reads and writes the chosen language
 * in Java Preferences. Until a language is stored it shows a blocking language dialog. The chosen
 * code is provided to child composables through LocalDesktopLanguage. One DesktopConnection is
 * created per composition, tries at startup to reconnect to a stored host, and is closed when the
 * composition leaves. Its service is passed to the pages and to dialogs shown above every page.
 * Navigation is a single page string set by the sidebar buttons and by buttons inside pages, and
 * backup plans live in a state list.
 */
package com.calnevan.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.calnevan.shared.BackupPlan
import java.util.prefs.Preferences
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Ink fills the sidebar and Blue marks the selected navigation button; Muted is internal, so it is
 * visible to the rest of the module for secondary text.
 */
private val Ink = Color(0xFF172B45)
private val Blue = Color(0xFF2366E8)
internal val Muted = Color(0xFF697B90)
/**
 * Closing the window ends the whole application; because it is undecorated and not resizable, the
 * window always has the 920 by 640 dp size.
 */
fun main() = application {
    Window(state = rememberWindowState(width=920.dp,height=640.dp),onCloseRequest=::exitApplication,title="SynchMyFiles",undecorated=true,resizable=false){DesktopApp()}
}
@Composable
internal fun DesktopApp(){
    // Settings node holding the language code; the stored host is read from a separate connection
    // node below.
    val preferences = remember { Preferences.userRoot().node("com/calnevan/settings") }
    var language by remember { mutableStateOf(preferences.get("language","")) }
    // Initialised once through remember, so the dialog is open only when no language was stored at
    // first composition; changing language later does not reopen it.
    var showLanguageDialog by remember { mutableStateOf(language.isBlank()) }
    var languageMenu by remember { mutableStateOf(false) }
    // While nothing is stored, Italian is used for display and is the preselected radio option in
    // the language dialog.
    val selectedLanguage = language.ifBlank { "it" }
    // The setup dialog stays hidden until the language dialog has been confirmed, so the two never
    // show together.
    if(!showLanguageDialog) WebpSetupDialog(selectedLanguage)
    val connection = remember { DesktopConnection() }
    val connectionScope = rememberCoroutineScope()
    // Reconnect automatically when the last used host is still one of this machine's addresses
    LaunchedEffect(Unit) {
        val previousHost = Preferences.userRoot().node("com/calnevan/connection").get("host", null)
        val addresses = localAddresses()
        val host = previousHost?.let { if (it in addresses) it else addresses.firstOrNull() }
        // Checks the chosen host against a freshly read address list, so a change between the two
        // reads skips the reconnect.
        if (host != null && host in localAddresses()) {
            // The service is built on the IO dispatcher; any exception from it lands in onFailure,
            // which leaves service unset and shows the fixed Italian message instead.
            runCatching { withContext(Dispatchers.IO) { PairingService(host, persistent = true) } }
                .onSuccess { connection.restoreAccess(it); connection.service = it }
                .onFailure { connection.accessMessage = "Collegamento automatico non disponibile. Apri Dispositivi e riprova." }
        }
    }
    // Releases the connection when DesktopApp leaves the composition, for example when the window
    // closes.
    DisposableEffect(connection) { onDispose {
        connection.close()
    } }
    // Page ids are the Italian strings below; the same values drive both the sidebar highlight and
    // the when dispatch.
    var page by remember { mutableStateOf("Dispositivi") }
    // Each page keeps its own scroll position
    val pageScroll = key(page) { rememberScrollState() }
    val plans=remember{mutableStateListOf<BackupPlan>()}
    val activity=remember{mutableStateListOf<String>()}
    var name by remember{mutableStateOf("")}; var source by remember{mutableStateOf("")}
    var destination by remember{mutableStateOf("")}; var zip by remember{mutableStateOf(true)}
    var error by remember{mutableStateOf("")}; var simulation by remember{mutableStateOf<BackupPlan?>(null)}
    CompositionLocalProvider(LocalDesktopLanguage provides selectedLanguage){Row(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)){
        Column(Modifier.width(232.dp).fillMaxHeight().background(Ink).padding(24.dp)){
            Text("SynchMyFiles",color=Color.White,style=MaterialTheme.typography.titleLarge,fontWeight=FontWeight.Bold)
            Text(desktopServerName(),color=Color.White,style=MaterialTheme.typography.titleMedium,modifier=Modifier.padding(top=12.dp))
            Text(desktopText("app.tagline"),color=Color(0xFFB0C1D9),modifier=Modifier.padding(top=8.dp,bottom=40.dp))
            // Each id is mapped to a translation key, and any id other than the first two falls to
            // nav.activity.
            listOf("Dispositivi","Invia al telefono","Attività").forEach{item->val label=desktopText(when(item){"Dispositivi"->"nav.devices"; "Invia al telefono"->"nav.sendPhone"; else->"nav.activity"});
                // The button whose id equals page gets the Blue background; the others are
                // transparent.
                TextButton(onClick={page=item},modifier=Modifier.fillMaxWidth().padding(bottom=8.dp),shape=RoundedCornerShape(10.dp),colors=ButtonDefaults.textButtonColors(contentColor=Color.White,containerColor=if(page==item)Blue else Color.Transparent)){Text(label)}}
            Spacer(Modifier.weight(1f)); Text(desktopText("app.prototype"),color=Color(0xFFB0C1D9),style=MaterialTheme.typography.labelSmall); Text(desktopText("app.localPairing"),color=Color(0xFFB0C1D9),modifier=Modifier.padding(top=8.dp),style=MaterialTheme.typography.bodySmall)
        }
        Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(pageScroll).padding(36.dp),verticalArrangement=Arrangement.spacedBy(20.dp)){
            Row(Modifier.fillMaxWidth(),verticalAlignment=Alignment.CenterVertically,horizontalArrangement=Arrangement.SpaceBetween){
                Text(desktopText(when(page){"Dispositivi"->"nav.devices"; "Invia al telefono"->"nav.sendPhone"; else->"nav.activity"}),style=MaterialTheme.typography.headlineLarge,fontWeight=FontWeight.Bold)
                Row(horizontalArrangement=Arrangement.spacedBy(12.dp),verticalAlignment=Alignment.CenterVertically){
                    Box {
                        TextButton(onClick={languageMenu=true}){Text(selectedLanguage)}
                        // A menu choice is written to preferences at once, unlike the first-run
                        // dialog, which writes only on Continua.
                        DropdownMenu(expanded=languageMenu,onDismissRequest={languageMenu=false}){DropdownMenuItem(text={Text("Italiano")},onClick={language="it";preferences.put("language",language);languageMenu=false}); DropdownMenuItem(text={Text("English")},onClick={language="en";preferences.put("language",language);languageMenu=false})}
                    }
                    Surface(shape=RoundedCornerShape(24.dp),color=Color(0xFFE8EEFA)) {}
                }
            }
            // These three dialogs are composed on every page, so they can appear whichever page is
            // open; each receives the current service, which may be null.
            DesktopCopyDiffDialog(connection.service)
            DesktopStorageSpaceDialog(connection.service)
            IncomingTransferPopup(connection.service)
            when(page){
                "Dispositivi" -> DevicesScreen(connection, connectionScope)
                "Invia al telefono" -> SendToPhoneScreen(connection, connectionScope)
            "Attività" -> {
                ConnectedDevicesActivity(connection.service)
            }
            "Nuovo backup"->{Text("L’originale verrà conservato. Le destinazioni possono includere dischi esterni montati.",color=Muted)
                Panel{
                    OutlinedTextField(name,{name=it},Modifier.fillMaxWidth(),label={Text("Nome backup")},singleLine=true)
                    FolderField("Cartella di origine",source){source=it}
                    FolderField("Destinazione",destination){destination=it}
                    Row(verticalAlignment=Alignment.CenterVertically){Checkbox(zip,{zip=it});Text("Crea archivio ZIP")}
                    if(error.isNotBlank()) Text(error,color=MaterialTheme.colorScheme.error)
                    // Any blank field sets the error text and keeps the user on the form.
                    // Otherwise the plan is appended, the error is cleared and page becomes Home.
                    // The field values are not reset, so the next form starts with them filled in.
                    Button(onClick={if(name.isBlank()||source.isBlank()||destination.isBlank()) error="Compila tutti i campi." else {plans+=BackupPlan(name,source,destination,zip);error="";page="Home"}}){Text("Salva backup")}
                }
            }
            "Home"->{Text("Prepara i backup qui. In seguito potrai avviarli anche dal telefono.",color=Muted)
                Panel{Text("Nuovo backup",style=MaterialTheme.typography.titleLarge,fontWeight=FontWeight.Bold);Text("Scegli una cartella di origine e una destinazione.",color=Muted);Button(onClick={page="Nuovo backup"}){Text("Crea backup")}}
                Panel{Text("Telefono",style=MaterialTheme.typography.titleLarge,fontWeight=FontWeight.Bold);Text("Abbina un telefono per avviare i backup da remoto.",color=Muted);OutlinedButton(onClick={page="Dispositivi"}){Text("Apri Dispositivi")}}
                Text("Backup salvati",style=MaterialTheme.typography.titleLarge,fontWeight=FontWeight.Bold)
                if(plans.isEmpty()) Panel{Text("Nessun backup salvato.",color=Muted)}
                // Simula opens the simulation dialog for this plan; Elimina removes it from the
                // list, and the recomposition drops its panel.
                plans.forEach{plan->Panel{Text(plan.toString(),fontWeight=FontWeight.Medium);Row(horizontalArrangement=Arrangement.spacedBy(12.dp)){Button(onClick={simulation=plan}){Text("Simula")};OutlinedButton(onClick={plans.remove(plan)}){Text("Elimina")}}}}
            }
        }
        }}
 if(showLanguageDialog){
  // onDismissRequest does nothing, so only Continua closes the dialog. It stores selectedLanguage,
  // which means "it" is saved even when the user never touches a radio button.
  AlertDialog(onDismissRequest={},title={Text("Scegli la lingua")},text={Column{Text("Puoi cambiarla più avanti dall’icona in alto.");listOf("it" to "Italiano","en" to "English").forEach{(code,label)->Row(verticalAlignment=Alignment.CenterVertically){RadioButton(selected=selectedLanguage==code,onClick={language=code});Text(label)}}}},confirmButton={TextButton(onClick={preferences.put("language",selectedLanguage);showLanguageDialog=false}){Text("Continua")}})
 }; simulation?.let{plan->AlertDialog(onDismissRequest={simulation=null},title={Text("Simulazione")},text={Text(plan.toString())},confirmButton={TextButton(onClick={activity+=plan.toString();simulation=null;page="Attività"}){Text("Salva")}},dismissButton={TextButton(onClick={simulation=null}){Text("Annulla")}})}}
}
/**
 * White rounded card that lays its content out in a column with 24 dp padding and 16 dp gaps.
 */
@Composable private fun Panel(content:@Composable ColumnScope.()->Unit){Surface(Modifier.fillMaxWidth(),shape=RoundedCornerShape(18.dp),color=Color.White){Column(Modifier.padding(24.dp),verticalArrangement=Arrangement.spacedBy(16.dp),content=content)}}
/**
 * The text field is read-only, so the value changes only through the chooser. showOpenDialog is a
 * modal Swing dialog with no parent, and onSelect runs only on APPROVE_OPTION; cancelling keeps
 * the old value.
 */
@Composable internal fun FolderField(label:String,value:String,onSelect:(String)->Unit){Row(horizontalArrangement=Arrangement.spacedBy(12.dp),verticalAlignment=Alignment.CenterVertically){OutlinedTextField(value,{},Modifier.weight(1f),readOnly=true,label={Text(label)},singleLine=true);OutlinedButton(onClick={val c=JFileChooser();c.dialogTitle=label;c.fileSelectionMode=JFileChooser.DIRECTORIES_ONLY;if(c.showOpenDialog(null)==JFileChooser.APPROVE_OPTION)onSelect(c.selectedFile.absolutePath)}){Text("...")}}}

@Composable
private fun ConnectedDevicesActivity(service: PairingService?) {
    // Keyed on service, so switching services resets the list to empty until the next poll.
    var devices by remember(service) { mutableStateOf(emptyList<ConnectedDevice>()) }
    // Polls the connected devices once a second for as long as this effect runs; a new service
    // cancels and restarts the loop, and with a null service no polling happens and the list stays
    // empty.
    LaunchedEffect(service) { while (service != null) { devices = service.state.connectedDevices(); delay(1_000) } }
    Text(desktopText("activity.connected"), style = MaterialTheme.typography.titleLarge)
    Panel {
        if (devices.isEmpty()) Text(desktopText("activity.none"), color = Muted)
        devices.forEachIndexed { index, device ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Devices are numbered from one in list order; the first is shown with 1. Every
                // listed device is labelled online.
                Text(desktopText("activity.device", index + 1, device.name), Modifier.weight(1f), fontWeight = FontWeight.Medium)
                Text(desktopText("activity.online"), color = Color(0xFF237A45))
            }
        }
    }
    Text(desktopText("activity.hint"), color = Muted, style = MaterialTheme.typography.bodySmall)
}
