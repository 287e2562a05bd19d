/*
 * Builds the TV settings screen as a vertical list: a header card with icon, title and version,
 * three selectable live-stream mode cards, then titled sections of tappable rows. The view saves
 * no preferences itself; every card and row hands a string key to the supplied consumer, which
 * does the work. Labels and the selected mode are read from preferences and parental state once,
 * during construction, so a change shows only when a new instance is built. The tags set on the
 * screen, cards and rows give each element a fixed identifier.
 */
package com.evsanix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

final class TvSettings extends LinearLayout {
    TvSettings(Context context, SharedPreferences prefs, String version, Consumer<String> action) {
        super(context); setOrientation(VERTICAL); setPadding(EvsanixUi.dp(context,18),EvsanixUi.dp(context,12),EvsanixUi.dp(context,20),EvsanixUi.dp(context,24)); setTag("tv_settings");
        LinearLayout head=EvsanixUi.row(context); head.setGravity(Gravity.CENTER_VERTICAL); head.setPadding(EvsanixUi.dp(context,16),EvsanixUi.dp(context,12),EvsanixUi.dp(context,16),EvsanixUi.dp(context,12)); head.setBackground(TvCinema.panel(context,18));
        head.addView(new EvsanixUi.Icon(context,"settings", Color.rgb(212,171,255)), new LayoutParams(EvsanixUi.dp(context,28),EvsanixUi.dp(context,28)));
        LinearLayout titleBox=EvsanixUi.column(context); titleBox.setPadding(EvsanixUi.dp(context,12),0,0,0); titleBox.addView(EvsanixUi.text(context,"Configurações",26,EvsanixUi.WHITE,true)); titleBox.addView(EvsanixUi.text(context,"MisticPlay · "+version,12,Color.rgb(199,186,207),false));
        head.addView(titleBox,new LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1)); add(head,14);

        section("Modo de transmissão ao vivo");
        add(EvsanixUi.text(context,"Como o player prioriza canais ao vivo (esportes).",11,Color.rgb(199,186,207),false),10);
        String[] modes={"Estabilidade","Antispoiler","Econômico"};
        String[] descriptions={"Prioriza não travar. Recomendado para a maioria dos canais.","Cola na transmissão ao vivo. Você não fica sabendo do gol pelo Twitter antes de ver.","Reduz consumo de dados sem perder o ao vivo. Ideal para redes móveis."};
        // An unset preference falls back to the first mode; a stored value matching none of the
        // three names leaves every card unselected.
        String current=prefs.getString("stream_mode","Estabilidade");
        // The mode names, descriptions and the icon array on the next line are parallel arrays
        // indexed by the fixed count of three. The selected card gets the neon background in place
        // of the plain panel.
        for(int i=0;i<3;i++){String mode=modes[i]; boolean selected=mode.equals(current); LinearLayout card=EvsanixUi.row(context); card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(EvsanixUi.dp(context,12),EvsanixUi.dp(context,8),EvsanixUi.dp(context,12),EvsanixUi.dp(context,8)); card.setBackground(selected?TvCinema.neon(context,12):TvCinema.panel(context,12));
            card.addView(new EvsanixUi.Icon(context,new String[]{"shield","bolt","phone"}[i],Color.rgb(212,171,255)),new LayoutParams(EvsanixUi.dp(context,22),EvsanixUi.dp(context,22)));
            // Only index 0 gets the "Padrão" suffix, matching the fallback used when no mode is
            // stored.
            LinearLayout body=EvsanixUi.column(context); body.setPadding(EvsanixUi.dp(context,7),0,EvsanixUi.dp(context,8),0); body.addView(EvsanixUi.text(context,mode+(i==0?"   Padrão":""),14,EvsanixUi.WHITE,true)); body.addView(EvsanixUi.text(context,descriptions[i],11,Color.rgb(199,186,207),false)); card.addView(body,new LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            // Tapping a card sends "mode:" plus its name, e.g. the second card sends
            // "mode:Antispoiler". The content description repeats the selection state for screen
            // readers. The parental row's title and subtitle both follow whether the session is
            // currently unlocked, so one key, "adult", serves both locking and unlocking.
            card.addView(EvsanixUi.text(context,selected?"●":"○",20,EvsanixUi.WHITE,false)); card.setTag("tv_settings_mode_"+i); card.setContentDescription(mode+(selected?", selecionado":"")+". "+descriptions[i]); EvsanixUi.remoteTarget(card,12); card.setOnClickListener(v->action.accept("mode:"+mode)); LayoutParams lp=new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.bottomMargin=EvsanixUi.dp(context,7); addView(card,lp);}        section("Controle parental"); row("Definir PIN","Altere a senha usada para proteger conteúdo adulto","pin",action); row(ParentalControl.sessionUnlocked(context)?"Bloquear conteúdo adulto":"Desbloquear conteúdo adulto",ParentalControl.sessionUnlocked(context)?"Oculta novamente as categorias adultas":"Informe o PIN para exibir categorias adultas","adult",action);
        // The performance flag defaults to off when never stored, so the row reads "desligado" on
        // first run.
        section("Desempenho"); row("Modo Desempenho: "+(prefs.getBoolean("tv_reduce_motion",false)?"LIGADO":"desligado"),"Reduz animações, brilhos e transparências — recomendado para TVs mais antigas ou de entrada.","performance",action);
        section("Dados"); row("Limpar 'Continuar assistindo'","Apaga o progresso salvo","continue",action); row("Limpar Favoritos","Remove todos os favoritos","favorites",action); section("Lista"); row("Minhas listas","Gerencie a lista conectada e a lista de reserva","list",action); row("Ativar por MAC","Exibe o identificador do aparelho","activate",action);
    }
    /**
     * Adds a child at full width and wrapped height, converting the bottom margin from dp to
     * pixels.
     */
    private void add(View v,int bottom){LayoutParams lp=new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); lp.bottomMargin=EvsanixUi.dp(getContext(),bottom); addView(v,lp);}
    /**
     * Section headers get 13 dp above and a 9 dp margin below, separating them from the previous
     * group.
     */
    private void section(String s){TextView t=EvsanixUi.text(getContext(),s,15,EvsanixUi.WHITE,true); t.setPadding(0,EvsanixUi.dp(getContext(),13),0,0); add(t,9);}
    /**
     * Builds one panel row whose tag is "tv_settings_" plus the key; a tap passes the bare key,
     * e.g. "pin", to the consumer.
     */
    private void row(String title,String subtitle,String key,Consumer<String> action){Context c=getContext(); LinearLayout r=EvsanixUi.column(c); r.setPadding(EvsanixUi.dp(c,15),EvsanixUi.dp(c,12),EvsanixUi.dp(c,15),EvsanixUi.dp(c,12)); r.setBackground(TvCinema.panel(c,12)); r.addView(EvsanixUi.text(c,title,15,EvsanixUi.WHITE,true)); r.addView(EvsanixUi.text(c,subtitle,12,Color.rgb(199,186,207),false)); r.setTag("tv_settings_"+key); r.setContentDescription(title+". "+subtitle); EvsanixUi.remoteTarget(r,12); r.setOnClickListener(v->action.accept(key)); add(r,6);}
}
