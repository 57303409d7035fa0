/*
 * Renders a labelled on/off switch as a checkbox whose look comes from the css constant, which the
 * page must include for the eco-switch classes to apply.
 */
package mx.com.nornelia.shared

object EcoSwitchMovilUi {
    /**
     * Replaces the native checkbox look with a pill whose background changes and whose knob moves
     * right when checked.
     */
    const val css: String = ".eco-switch{display:flex;align-items:center;justify-content:space-between;gap:8px;min-height:42px;padding:2px 0;margin:8px 0}.eco-switch>span{min-width:0}.eco-switch strong{display:block;font-size:14px;color:#111827}.eco-switch small{display:block;font-size:12px;color:#808080}.eco-switch .hint{opacity:.85;font-size:11px}.eco-switch .hint[hidden]{display:none}.eco-switch input[type=checkbox]{-webkit-appearance:none;appearance:none;flex-shrink:0;position:relative;width:64px;min-height:40px;height:40px;border:0;border-radius:30px;background:#ef4444;margin:0;cursor:pointer}.eco-switch input[type=checkbox]::after{content:'';position:absolute;top:9px;left:2px;width:22px;height:22px;border-radius:50%;background:white}.eco-switch input[type=checkbox]:checked{background:#00983a}.eco-switch input[type=checkbox]:checked::after{left:40px}"
    /**
     * All text is escaped with Ui.esc; the hint carries the hidden attribute unless mostrarHint is
     * set, the .hint[hidden] rule hides it, and checked defaults to on.
     */
    fun render(name: String, titulo: String, subtitulo: String = "", hint: String = "", checked: Boolean = true, mostrarHint: Boolean = false) =
        "<label class='eco-switch'><span><strong>${Ui.esc(titulo)}</strong><small>${Ui.esc(subtitulo)}</small><small ${if (mostrarHint) "" else "hidden"} class='hint'>${Ui.esc(hint)}</small></span><input type='checkbox' role='switch' name='${Ui.esc(name)}' ${if (checked) "checked" else ""}></label>"
}
