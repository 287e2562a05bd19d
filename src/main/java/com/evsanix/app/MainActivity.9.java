package com.evsanix.app;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONObject;

public final class MainActivity extends FragmentActivity {
    private String loginMessage = "";
    private EditText serverField, userField, passwordField;
    private boolean listsScreen;
    private SharedPreferences prefs;
    private AppUpdater updates;
    private String streamOutput = "mpegts", source = "", sourceType = "Playlist M3U";
    private long noticeChecked;
    private LinearLayout body;
    private PlaylistParser.Entry detailEntry;
    private PlaylistParser.Entry selectedChannel;
    private Set<String> favorites;
    private int tab;

    /**
     * Kids profiles never see this screen and are sent to navigate(0). Slot 0 is always listed,
     * even when empty, as an "add" row. Slot 1, the backup list, is listed only once it holds a
     * source.
     */
    private void showTvLists() {
        if (Profiles.kids(prefs)) { navigate(0); return; }
        releasePreview(); resetScreen(true); listsScreen = true; markMenuSelection(7);
        LinearLayout page = paddedColumn(28); scroll(body).addView(page);
        add(page, sectionTitle("Minhas listas"), 6);
        add(page, EvsanixUi.text(this, "A lista conectada a este aparelho.", 12, -3687729, false), 32);
        for (int index = 0; index < 2; index++) {
            final int target = index; final JSONObject source = TvSources.get(this, index);
            if (source == null && index > 0) continue;
            LinearLayout row = paddedColumn(12); row.setBackground(EvsanixUi.round(this, -14608850, 14, true));
            add(row, EvsanixUi.text(this, index == 0 ? "Minha Lista" : "Lista de reserva", 20, EvsanixUi.WHITE, true), 4);
            // An empty slot never reads as active, even when TvSources.active() points at it.
            boolean active = source != null && index == TvSources.active(this);
            add(row, EvsanixUi.text(this, source == null ? "Adicionar acesso" : active ? "Ativa agora" : "Selecionar esta lista", 11, -3687729, false), 0);
            EvsanixUi.remoteTarget(row, 3); row.setTag((source == null ? "tv_list_add_" : "tv_list_use_") + index);
            // Tapping an empty slot or the active list opens the editor. Only tapping an inactive,
            // filled slot switches to it. Reloading the active list is left to the sync button.
            row.setOnClickListener(view -> { if (source == null || active) editTvSource(target); else useTvSource(target); });
            row.setOnLongClickListener(view -> { new AlertDialog.Builder(this).setTitle("Minha lista").setItems(new String[]{"Editar acesso", "Remover lista"}, (dialog, choice) -> { if (choice == 0) editTvSource(target); else new AlertDialog.Builder(this).setTitle("Remover esta lista?").setMessage("O MAC do aparelho e seus perfis serão mantidos.").setPositiveButton("Remover", (confirm, value) -> { TvSources.remove(this, target); showTvLists(); }).setNegativeButton("Voltar", null).show(); }).show(); return true; });
            // Row width is screenWidthDp - 125, clamped to 1..420 dp. For example, 960 dp gives
            // 420, 320 dp gives 195, and anything under 126 dp gives 1.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(EvsanixUi.dp(this, Math.max(1, Math.min(420, getResources().getConfiguration().screenWidthDp - 125))), ViewGroup.LayoutParams.WRAP_CONTENT); params.bottomMargin = EvsanixUi.dp(this, 10); page.addView(row, params);
        }
        // If the active slot is empty, sync opens its editor instead of loading nothing.
        gap(page, 20); TextView sync = EvsanixUi.button(this, "Sincronizar esta lista", true); sync.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); sync.setTag("tv_list_sync"); sync.setOnClickListener(view -> { int active = TvSources.active(this); if (TvSources.get(this, active) != null) useTvSource(active); else editTvSource(active); });
        page.addView(sync, new LinearLayout.LayoutParams(EvsanixUi.dp(this, Math.max(1, Math.min(420, getResources().getConfiguration().screenWidthDp - 125))), EvsanixUi.dp(this, 38)));
        TextView edit = EvsanixUi.text(this, "Editar acesso", 12, -3687729, false); edit.setPadding(0, EvsanixUi.dp(this, 12), 0, EvsanixUi.dp(this, 12)); EvsanixUi.remoteTarget(edit, 3); edit.setOnClickListener(view -> editTvSource(TvSources.active(this))); add(page, edit, 4);
        // This link stands in for the backup row that the loop skips while slot 1 is empty.
        if (TvSources.get(this,1) == null) { TextView add = EvsanixUi.text(this, "Adicionar lista de reserva", 11, -3687729, false); EvsanixUi.remoteTarget(add, 3); add.setTag("tv_list_add_1"); add.setOnClickListener(view -> editTvSource(1)); add(page, add, 0); }
    }

    /**
     * Marks the slot as the target before showing the form. The server field shows "code" when the
     * source has one, otherwise "dns". The password is always left blank, even when the source
     * stores one.
     */
    private void editTvSource(int index) { TvSources.target(this,index); JSONObject source=TvSources.get(this,index); showLogin(); serverField.setText(source==null?"":source.optString(source.optString("code").isEmpty()?"dns":"code")); userField.setText(source==null?"":source.optString("user")); passwordField.setText(""); }

    /**
     * Does nothing for an empty slot. A source with a code is resolved through resolveAndLoad.
     * Otherwise "access_code" is removed, so the catalogue reload in the legacy settings takes the
     * direct load(source) path instead of the code path.
     */
    private void useTvSource(int index) { JSONObject source=TvSources.get(this,index); if(source==null) return; TvSources.target(this,index); String code=source.optString("code"), user=source.optString("user"), password=source.optString("password"); if(!code.isEmpty()) resolveAndLoad(code,user,password); else { prefs.edit().remove("access_code").putString("access_user",user).putString("access_password",password).apply(); startImport(source.optString("address"),"Servidor","",user,password,false); } }

    /**
     * Kids profiles are redirected to navigate(0). Every action that changes a stored value
     * rebuilds the screen so it shows the new state. Unknown actions are ignored.
     */
    private void showSettings() {
        if (Profiles.kids(prefs)) { navigate(0); return; }
        // Actions reported by the TV settings screen
        resetScreen(true); scroll(body).addView(new TvSettings(this, prefs, appVersion(), action -> {
            // The "mode:" prefix is 5 characters long, so "mode:Econômico" stores "Econômico".
            if (action.startsWith("mode:")) { prefs.edit().putString("stream_mode", action.substring(5)).apply(); showSettings(); }
            else if (action.equals("pin")) ParentalControl.settings(this);
            else if (action.equals("adult")) {
                // Locking happens at once. Unlocking needs the prompt, and the screen is rebuilt
                // only through the prompt's callback.
                if (ParentalControl.sessionUnlocked(this)) { ParentalControl.lockSession(this); showSettings(); }
                else ParentalControl.unlockPrompt(this, this::showSettings);
            } else if (action.equals("performance")) { prefs.edit().putBoolean("tv_reduce_motion", !prefs.getBoolean("tv_reduce_motion", false)).apply(); showSettings(); }
            else if (action.equals("continue")) { PlaybackHistory.clear(prefs); showSettings(); }
            else if (action.equals("favorites")) new AlertDialog.Builder(this).setTitle("Limpar Favoritos?").setMessage("Remove todos os favoritos deste perfil.").setPositiveButton("Limpar", (d,w)->{favorites.clear(); prefs.edit().remove("favorites").apply(); showSettings();}).setNegativeButton("Voltar",null).show();
            else if (action.equals("list")) showTvLists();
            else if (action.equals("activate")) showActivation();
        }));
    }

    private void showLegacySettings() {
        resetScreen(true); ScrollView scroll = scroll(body); LinearLayout page = paddedColumn(16); scroll.addView(page);
        add(page, EvsanixUi.text(this,"Ajustes",32,EvsanixUi.WHITE,true),20); section(page,"Controle parental");
        TextView pin = EvsanixUi.button(this,"Alterar senha parental • conteúdos 18+",false); add(page,pin,12); pin.setOnClickListener(v->ParentalControl.settings(this));
        LinearLayout profile = EvsanixUi.row(this); profile.setGravity(Gravity.CENTER_VERTICAL); profile.setPadding(EvsanixUi.dp(this,12),EvsanixUi.dp(this,12),EvsanixUi.dp(this,12),EvsanixUi.dp(this,12)); profile.setBackground(EvsanixUi.round(this,-14609616,16,true));
        JSONObject active=Profiles.current(prefs); ImageView avatar=new RoundAvatar(this); avatar.setImageBitmap(ProfileActivity.imageFor(this,active)); avatar.setScaleType(ImageView.ScaleType.CENTER_CROP); GradientDrawable circle=new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(-2839553); avatar.setBackground(circle); avatar.setClipToOutline(true); profile.addView(avatar,new LinearLayout.LayoutParams(EvsanixUi.dp(this,64),EvsanixUi.dp(this,64)));
        LinearLayout profileText=EvsanixUi.column(this); profileText.setPadding(EvsanixUi.dp(this,14),0,0,0); add(profileText,EvsanixUi.text(this,active.optString("name","Principal"),20,EvsanixUi.WHITE,true),4); add(profileText,EvsanixUi.text(this,"Trocar perfil",14,-3687729,false),0); profile.addView(profileText,new LinearLayout.LayoutParams(0,-2,1)); profile.setFocusable(true); profile.setContentDescription("Trocar perfil. Perfil atual: "+active.optString("name")); add(page,profile,12);
        // After a profile switch, prefs is replaced before favorites is read, so the set comes
        // from the new profile. It is copied into a HashSet because the set returned by
        // getStringSet must not be modified. The preview and selections are cleared, and the user
        // lands on the first tab.
        profile.setOnClickListener(view->Profiles.choose(this,()->{releasePreview(); selectedChannel=null; detailEntry=null; prefs=Profiles.preferences(this); favorites=new HashSet<>(prefs.getStringSet("favorites", Collections.emptySet())); tab=0; showExplore();}));
        // The picked index selects from the same three labels that are shown. "Estabilidade" is
        // also what is displayed when nothing is stored.
        TextView stream=EvsanixUi.button(this,"Transmissão • "+prefs.getString("stream_mode","Estabilidade"),false); add(page,stream,12); stream.setOnClickListener(view->new AlertDialog.Builder(this).setTitle("Modo de transmissão").setItems(new String[]{"Estabilidade","Antispoiler","Econômico"},(dialog,which)->{prefs.edit().putString("stream_mode",new String[]{"Estabilidade","Antispoiler","Econômico"}[which]).apply(); showSettings();}).show());
        settingSwitch(page,"Enviar diagnóstico de reprodução","telemetry",true); addNotices(page);
        // The credentials gate is checked against the profile read from Profiles.raw(this), not
        // from prefs.
        LinearLayout editor=panel(); brand(editor,false); add(editor,EvsanixUi.text(this,"MAC / ID do app: "+DeviceIdentity.id(this),16,EvsanixUi.WHITE,true),12); gap(editor,14); TextView show=EvsanixUi.button(this,"Mostrar dados do acesso",false); show.setOnClickListener(view->Profiles.gate(this,Profiles.current(Profiles.raw(this)),this::showAccessCredentials)); editor.addView(show); add(page,editor,22);

        section(page,"Reprodução"); LinearLayout play=panel();
        // Index 0 is shown as "MisticPlay" instead of LABELS[0]. The choice stores IDS[choice], so
        // LABELS and IDS must stay in the same order.
        TextView engine=EvsanixUi.button(this,"Motor padrão  •  "+(PlaybackOptions.index(prefs)==0?"MisticPlay":PlaybackOptions.LABELS[PlaybackOptions.index(prefs)]),false); add(play,engine,12); engine.setOnClickListener(view->new AlertDialog.Builder(this).setTitle("Motor de reprodução").setSingleChoiceItems(PlaybackOptions.LABELS,PlaybackOptions.index(prefs),(dialog,choice)->{prefs.edit().putString("player_engine",PlaybackOptions.IDS[choice]).apply(); dialog.dismiss(); showSettings();}).setNegativeButton("Voltar",null).show());
        TextView format=EvsanixUi.button(this,"Formato do conteúdo  •  "+(streamOutput.equals("hls")?"HLS":"MPEG-TS"),false); add(play,format,12);
        // Any choice other than 1 is saved as "mpegts". The field is updated along with the stored
        // value, so the label reads right on rebuild.
        format.setOnClickListener(view->new AlertDialog.Builder(this).setTitle("Formato do conteúdo").setSingleChoiceItems(new String[]{"MPEG-TS","HLS"},streamOutput.equals("hls")?1:0,(dialog,choice)->{streamOutput=choice==1?"hls":"mpegts"; prefs.edit().putString("stream_output",streamOutput).apply(); dialog.dismiss(); showSettings();}).setNegativeButton("Voltar",null).show());
        settingSwitch(play,"Iniciar reprodução automaticamente","autoplay",true);
        settingSwitch(play,"Retomar filmes e episódios","resume",true); add(play,EvsanixUi.text(this,"A reprodução acontece no MisticPlay. O formato selecionado se aplica a canais compatíveis na próxima reprodução.",12,-3687729,false),0); add(page,play,22);
        TextView sync=EvsanixUi.button(this,"Sincronizar configurações do painel",false); add(page,sync,12); sync.setOnClickListener(view->refreshConfig(true));
        // Zeroes noticeChecked so the refresh starts as if no check had been made yet.
        TextView reloadNotices=EvsanixUi.button(this,"Verificar avisos do painel",false); add(page,reloadNotices,22); reloadNotices.setOnClickListener(view->{noticeChecked=0; refreshNotices();});

        section(page,"Fonte"); LinearLayout source=panel();
        // Whether "access_code" is non-empty decides both the type label and whether the code row
        // appears.
        settingsRow(source,"Tipo",prefs.getString("access_code","").isEmpty()?sourceType:"Código MisticPlay"); if(!prefs.getString("access_code","").isEmpty()) settingsRow(source,"Código",prefs.getString("access_code",""));
        // Only a source starting with "https:" is shown as HTTPS. An empty or any other source
        // reads as HTTP. Reloading prefers the stored code over the direct source.
        settingsRow(source,"Transporte",this.source.startsWith("https:")?"HTTPS":"HTTP"); TextView load=EvsanixUi.button(this,"Atualizar catálogo",false); add(source,load,10); load.setOnClickListener(view->{String code=prefs.getString("access_code",""); if(!code.isEmpty()) resolveAndLoad(code,prefs.getString("access_user",""),prefs.getString("access_password",""),true); else load(this.source,sourceType,true);});
        TextView change=EvsanixUi.button(this,"Alterar conexão",true); add(source,change,0); change.setOnClickListener(view->{loginMessage="";showLogin();}); add(page,source,22);

        section(page,"Busca e histórico"); LinearLayout search=panel();
        settingsRow(search,"Buscas recentes",Integer.toString(prefs.getStringSet("searches",Collections.emptySet()).size())); TextView clearSearch=EvsanixUi.button(this,"Limpar buscas recentes",false); add(search,clearSearch,10); clearSearch.setOnClickListener(view->{prefs.edit().remove("searches").apply(); showSettings();});
        settingsRow(search,"Em andamento",Integer.toString(PlaybackHistory.count(prefs))); TextView clearProgress=EvsanixUi.button(this,"Limpar progresso de reprodução",false); add(search,clearProgress,10); clearProgress.setOnClickListener(view->{PlaybackHistory.clear(prefs); showSettings();});
        // Clears both the in-memory set and the stored key, so the count and later writes stay in
        // step.
        settingsRow(search,"Favoritos",Integer.toString(favorites.size())); TextView clearFavorites=EvsanixUi.button(this,"Limpar favoritos",false); add(search,clearFavorites,0); clearFavorites.setOnClickListener(view->new AlertDialog.Builder(this).setTitle("Limpar favoritos?").setMessage("Remover todos os favoritos salvos neste aparelho.").setPositiveButton("Limpar",(dialog,choice)->{favorites.clear();prefs.edit().remove("favorites").apply();showSettings();}).setNegativeButton("Voltar",null).show()); add(page,search,22);

        section(page,"Acessibilidade"); LinearLayout access=panel(); settingsRow(access,"Tamanho do texto","Segue o sistema"); add(access,EvsanixUi.text(this,"Controles com área de toque ampla e descrições para o TalkBack. A navegação não usa animações.",13,-3687729,false),0); add(page,access,22);
        section(page,"Atualização do app"); TextView checkUpdate=EvsanixUi.button(this,"Verificar atualização",false); add(page,checkUpdate,20); checkUpdate.setOnClickListener(view->updates.check(true));
        section(page,"Dados e sessão"); LinearLayout data=panel(); add(data,EvsanixUi.text(this,"O acesso, os favoritos e o progresso ficam nos dados privados do MisticPlay neste aparelho.",13,-3687729,false),14); TextView disconnect=EvsanixUi.button(this,"Desconectar e apagar dados",false); disconnect.setTextColor(Color.rgb(255,133,133)); add(data,disconnect,0); disconnect.setOnClickListener(view->signOut()); add(page,data,22);
        // The support button appears only when a URL is configured. If no app can open the URL, it
        // is shown as text in a dialog instead.
        String support = prefs.getString("remote_support_url",""); if(!support.isEmpty()){ TextView openSupport=EvsanixUi.button(this,prefs.getString("remote_support_label","Suporte"),true); openSupport.setOnClickListener(view->{try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(support)));}catch(ActivityNotFoundException e){new AlertDialog.Builder(this).setTitle("Suporte").setMessage(support).setPositiveButton("Fechar",null).show();}}); add(page,openSupport,12); }
        TextView version=EvsanixUi.text(this,"MisticPlay • v"+appVersion(),12,-3687729,false); version.setGravity(Gravity.CENTER); add(page,version,12);
    }

    private void section(LinearLayout page, String title) { add(page,EvsanixUi.text(this,title,16,-3687729,true),12); }
    private void settingsRow(LinearLayout page, String name, String value) { LinearLayout row=EvsanixUi.row(this); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,EvsanixUi.dp(this,12),0,EvsanixUi.dp(this,12)); row.addView(EvsanixUi.text(this,name,15,EvsanixUi.WHITE,false),new LinearLayout.LayoutParams(0,-2,1)); row.addView(EvsanixUi.text(this,value,13,-3687729,false)); add(page,row,8); }
    /**
     * Each toggle is written to prefs immediately. The fallback applies only while the key has
     * never been stored.
     */
    private void settingSwitch(LinearLayout page,String label,String key,boolean fallback){Switch item=new Switch(this); item.setText(label); item.setTextColor(EvsanixUi.WHITE); item.setTextSize(14); item.setMinHeight(EvsanixUi.dp(this,54)); item.setChecked(prefs.getBoolean(key,fallback)); item.setOnCheckedChangeListener((view,checked)->prefs.edit().putBoolean(key,checked).apply()); add(page,item,10);}

}
