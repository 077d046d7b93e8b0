/*
 * Holds the app's user-facing text as plain string arrays, one per language. Spanish is built by
 * es(), and other languages are looked up by code through de(String). de(String) maps an exact
 * two-letter code to one of the per-language builder methods. It returns null for any code it does
 * not list, including "es" itself, so a caller gets Spanish only by calling es() directly. The
 * tables carry no keys: an entry is known only by its position, and entries containing {} are
 * templates with one or more value slots.
 */
package com.evvera.app;

/**
 * Package-private and final, so only classes in this package can reach it and none can extend it.
 * Every member shown is static, so callers use it without creating an instance.
 */
final class Idiomas {

    /**
     * Initialized from an int literal and declared static final, so Java treats it as a constant
     * expression that can appear in case labels and other compile-time contexts.
     */
    static final int EXACTAS = 253;

    // String table for a language code, or null when the language has no table.
    static String[] de(String s) {
        // Java's switch on a String hashes the value and then compares with equals, so matching is
        // exact and case-sensitive. "en" matches, but "EN", "en-US" or " en" fall through to
        // default. A null argument never reaches default, because the switch itself throws
        // NullPointerException, so the caller needs a non-null code.
        switch (s) {
            // Each case returns whatever the matching no-argument builder gives. Nothing here
            // stores, checks or copies it, so the caller receives that result unchanged.
            case "en": return en();
            case "fr": return fr();
            // This calls the no-argument overload de(), the builder for code "de", not de(String)
            // again. Java picks the overload by argument count, so de("de") makes exactly one call
            // to de() and returns, with no recursion.
            case "de": return de();
            case "it": return it();
            case "pt": return pt();
            case "pl": return pl();
            case "nl": return nl();
            // Any code not listed returns null, and that includes "es", so a caller must check for
            // null and choose a fallback table. For example, de("es") and de("ja") both come back
            // null here. The Spanish entries are only reachable through es().
            default:   return null;
        }
    }

    /**
     * Builds the Spanish table as a new array on every call. A caller may therefore change its own
     * copy without affecting later calls, at the cost of allocating every entry each time. The
     * entries have no names, so each one is identified only by its index. Inserting, removing or
     * reordering an entry shifts every entry after it. Any caller that reads by index, or that
     * pairs this table with another language's table by position, depends on this order staying
     * fixed.
     */
    static String[] es() {
        // Entries containing {} are templates, and the number of slots is part of each entry.
        // "hace {} s" has one, "Recibido {} y enviado {}" has two, and "No se pudo {} la clave:
        // {}. Se reintentará sola {}." has three. Near-duplicates are separate entries and not
        // interchangeable. "Se reintentará sola{}" has no space before its slot, so the inserted
        // text must bring its own spacing and punctuation. "en un minuto." and "en un minuto"
        // differ only by the final period. "1 aplicación elegida." is a fixed singular, separate
        // from "{} aplicaciones elegidas.". Phone wording such as "este móvil" and desktop wording
        // such as "este equipo" also sit in separate entries.
        return new String[]{
            "la descripción de la versión trae un número que no lo es",
            "la descripción de la versión no es válida",
            "hace falta la VPN conectada en modo velocidad",
            "la VPN no está conectada",
            "la descripción de la versión es demasiado larga",
            "el fichero es mayor de lo anunciado",
            "la descarga no coincide con la versión publicada (tamaño o huella)",
            "el fichero descargado no es esta aplicación",
            "el fichero descargado no es más nuevo que la versión instalada",
            "el fichero descargado no lleva la firma de esta aplicación",
            "respuesta inesperada del servicio",
            "No se pudo contactar con el servicio. Comprueba la conexión a Internet.",
            "el servicio dio una dirección que esta app no entiende",
            "Confirma la instalación en la ventana de Android.",
            "Android no abrió la confirmación. Vuelve a pulsar el botón con la app en pantalla.",
            "Actualización instalada.",
            "No se dio el permiso de VPN; sin él Android no deja crear el túnel. Si no llegó a salir la pregunta, hay otra VPN marcada como «siempre activada».",
            "La llave tiene cuatro grupos de cinco caracteres, por ejemplo ABCDE-12345-FGHJK-67890.",
            "Aún se está preparando este dispositivo. Prueba dentro de un momento.",
            "Registrando este dispositivo…",
            "Esa llave no existe. Revísala: no lleva ni la I, ni la L, ni la O, ni la U.",
            "Demasiados intentos seguidos. Espera un minuto.",
            "Sin nombre",
            "La cuenta está completa. ¿A cuál sustituye este dispositivo?",
            "Cancelar",
            "Aún se está preparando este dispositivo",
            "Android no ha dado la lista de aplicaciones",
            "Aplicaciones que usan la VPN", "Aplicaciones que van por fuera de la VPN",
            "Guardar",
            "Conecta la VPN para buscar actualizaciones, o descarga la última versión desde la web.",
            "En modo ofuscado la app queda fuera del túnel y no llega al servidor de actualizaciones. Pulsa «Abrir la web», o quita un momento la ofuscación.",
            "Tienes la última versión.",
            "Buscando…",
            "Copiado",
            "Entra con tu llave",
            "La llave es tu cuenta: no hay correo ni contraseña. Al escribirla, este móvil queda registrado como uno de tus dispositivos. La app no la guarda.",
            "Llave", "Nombre de este dispositivo", "Mi móvil",
            "Entrar", "¿Aún no tienes llave?",
            "Crear una cuenta es gratis y no pide ningún dato. La web te da la llave al momento.",
            "Crear cuenta en servicio.example", "Conectar", "Protección", "Ofuscación",
            "Disfraza la conexión para redes que bloquean las VPN (trabajo, hoteles, algunos países). Es algo más lenta: déjala apagada si la VPN te conecta bien.",
            "Protección poscuántica",
            "Añade al cifrado una clave que resiste a los ordenadores cuánticos del futuro. Se acuerda sola con el servidor al conectar.",
            "Corte de Internet si la VPN cae",
            "Lo hace Android: en los ajustes de VPN pulsa la rueda junto a EvveRa y activa «VPN siempre activada» y «Bloquear conexiones sin VPN».", "Abre Ajustes → Conexiones → Más ajustes de conexión → VPN",
            "Abrir ajustes de VPN", "Añádelo a mano editando el panel de ajustes rápidos",
            "Añadir botón rápido", "Qué pasa por la VPN", "Todo", "Todas las aplicaciones usan la VPN.",
            "Todo menos las aplicaciones que elija", "Por ejemplo, la app del banco o la de la tele, que no admiten VPN.",
            "Solo las aplicaciones que elija", "El resto del móvil sale a Internet sin VPN.",
            "Acceso a la red local", "La impresora, el router y los demás equipos de tu casa quedan fuera de la VPN, para que sigan funcionando.",
            "Arranque y batería", "Conectar al abrir la app", "Se conecta sola cada vez que abres EvveRa.",
            "Conectar al encender el móvil", "Se conecta sola cuando arranca Android.",
            "Ahorro de batería", "La VPN solo habla con el servidor cuando hay tráfico. Gasta menos; con el móvil en reposo alguna notificación puede llegar con retraso.",
            "Tu cuenta", "Cerrar sesión", "Este móvil se desconecta y deja de contar como dispositivo de tu cuenta. Para volver a usarlo tendrás que escribir la llave otra vez. ¿Cerrar sesión?",
            "Actualizaciones", "Buscar actualización", "Abrir la web",
            "Registro de esta sesión", "Solo existe en la memoria de la app, para ayudarte si algo falla. Se borra al cerrarla.",
            "Registro de EvveRa",
            "Protegido", "Esperando al servidor…", "Sin protección",
            "Conexión ofuscada", "Conexión directa, a toda velocidad", "Protección poscuántica:",
            "acordando la clave…", "Recibido", "Pulsa Conectar para que tu conexión salga por EvveRa.",
            "Este móvil ya no está en tu cuenta: alguien lo quitó desde la web. Pulsa Desconectar, cierra sesión abajo y entra otra vez con tu llave.",
            "La cuenta está suspendida, por eso el servidor no responde.",
            "El servidor no responde y, mientras tanto, el móvil se queda sin Internet. Si esta red bloquea las VPN, pulsa Desconectar y prueba con la ofuscación activada.",
            "Espera…", "Desconectar",
            "Con «Bloquear conexiones sin VPN» activado en Android, las aplicaciones que queden fuera se quedan sin Internet.",
            "Ahora: se comprueba con la VPN conectada.",
            "Ahora: Android no lo indica en este momento.",
            "Ahora: activado. Si la VPN cae, Android corta Internet hasta que vuelva.",
            "Ahora: «VPN siempre activada» sí, pero falta «Bloquear conexiones sin VPN»: si la VPN cae, el móvil sale a Internet sin protección.",
            "Ahora: desactivado. Si la VPN se desconecta, el móvil sale a Internet sin protección.",
            "Sin actividad todavía.",
            "Aún no has elegido ninguna aplicación: mientras tanto, todo va por la VPN.",
            "1 aplicación elegida.",
            "no se pudo guardar en el almacenamiento del móvil",
            "Restableciendo…", "Cerrando sesión…", "Conectando…", "Desconectando…",
            "el servidor no tiene dado de alta este dispositivo para la protección poscuántica",
            "en un minuto.", "en diez minutos.", "en una hora.", "poner al día",
            "La clave se negociará al conectar.", "La clave se retirará al conectar.",
            "Para poner al día la clave", "Para negociar la clave", "Para retirar la clave",
            "Negociando la clave…", "Retirando la clave…",
            "este móvil aún no tiene identidad; abre la app",
            "este dispositivo aún no está registrado: entra con tu llave",
            "Android aún no ha dado permiso de VPN a la app: abre EvveRa y pulsa Conectar.",
            "Android no dejó iniciar la VPN. Si hay otra VPN como «siempre activada», desactívala.",
            "Android no creó la interfaz de VPN (¿otra VPN siempre activada, o permiso retirado?).",
            "El motor de WireGuard no arrancó. Cierra la app del todo y vuelve a abrirla.",
            "El puerto local de la ofuscación está ocupado. Cierra la app del todo y vuelve a abrirla.",
            "Ofuscado", "Velocidad", "Desconectada",
            "EvveRa necesita permisos de administrador para crear el túnel y proteger la conexión.",
            "Ábrela de nuevo y acepta la pregunta de Windows.",
            "La llave es tu cuenta: no hay correo ni contraseña. Al escribirla, este equipo queda registrado como uno de tus dispositivos. El programa no la guarda.",
            "Nombre de este equipo",
            "La cuenta ya tiene todos sus dispositivos. Elige a cuál sustituye este equipo:",
            "Crear una cuenta es gratis y no pide ningún dato. Abre", "en tu navegador y la web te la da al momento.",
            "Disfraza la conexión para redes que bloquean las VPN (trabajo, hoteles, algunos países). Es algo más lenta: déjala apagada si conectas bien.",
            "Añade al cifrado una clave que resiste a los ordenadores cuánticos del futuro. Se acuerda sola con el servidor.",
            "Corte de Internet si la VPN cae (kill switch)",
            "Mientras EvveRa esté abierta solo hay Internet con la VPN conectada, también después de pulsar Desconectar. Para volver a navegar sin VPN, apágalo o sal del programa.",
            "Dejar fuera algunas webs o direcciones",
            "Túnel dividido: lo que escribas abajo sale por tu conexión normal y todo lo demás por la VPN. Sirve para la web del banco o un servicio que no admite VPN.",
            "Una por línea: web, dirección o red",
            "Las webs se convierten en direcciones al conectar. Una web grande que reparte sus páginas entre muchos servidores puede no quedar fuera del todo; con direcciones o redes es exacto.",
            "Con el kill switch activado, deja pasar la impresora, el router y los demás equipos de tu casa.",
            "Arranque", "Iniciar con Windows",
            "EvveRa se abre sola al encender el equipo, en segundo plano, con su icono junto al reloj.",
            "Conectar al abrir", "Se conecta sola en cuanto se abre el programa.",
            "Detalles técnicos y registro", "IP pública:", "Poscuántica:",
            "Último contacto con el servidor:", "Ofuscación: enviados", ", inválidas",
            "El registro solo vive en la memoria del programa y se borra al cerrarlo.",
            "Salir de EvveRa", "Túnel dividido", "No se pudo hablar con el programa.",
            "No se pudo registrar este equipo.", "Sustituir", "Registrando este equipo…",
            "Pulsa otra vez para cerrar sesión", "No se pudo guardar.",
            "EvveRa se cerrará unos segundos y después se abrirá y conectará sola. Durante ese rato la VPN estará desconectada y lo que haya en marcha saldrá a Internet sin ella.",
            "¿Actualizar ahora?",
            "¿Cerrar EvveRa? Se desconectará la VPN y se levantará el kill switch.",
            "Reconectando…", "con protección poscuántica",
            "El kill switch tiene Internet cortado hasta que conectes.",
            "Actualizando…", "(la de tu conexión, sin VPN)",
            "sin Internet (kill switch)",
            "consultando…", "Desconectado", "Conectado", "Configuración pendiente",
            "Hay una versión nueva", "Ofuscación anti-DPI", "Conectar automáticamente al abrir",
            "Salir",
            "modo ofuscado", "hay una versión nueva",
            "Para buscar actualizaciones hay que estar conectado a la VPN.",
            "Buscando actualizaciones…",
            "falló la descarga", "no se pudo iniciar el instalador",
            "este equipo ya está registrado", "ya hay un registro en marcha",
            "en un minuto", "en diez minutos",
            "se detuvo al arrancar",
            "este equipo ya no está en tu cuenta: alguien lo quitó desde la web. Cierra sesión y entra otra vez con tu llave",
            "la cuenta está suspendida, por eso el servidor no responde",
            "WireGuard no llegó a enviar nada al proxy local. Cierra otras copias de EvveRa y vuelve a probar.",
            "el servidor responde pero no se puede descifrar: la clave de ofuscación no coincide con la del servidor.",
            "el servidor responde pero WireGuard rechaza el handshake: la clave pública de este equipo aún no está registrada en el servidor.",
            "el túnel conecta pero no pasa tráfico; se ha deshecho todo para no dejarte sin internet.",
            "el servidor no respondió al handshake de WireGuard (UDP 51006): puede que esta red bloquee WireGuard (prueba activando la ofuscación) o que la clave pública de este equipo no esté registrada en el servidor.",
            "el kill switch NO está bloqueando en este PC: una conexión de prueba por fuera del túnel ha salido igualmente. Mientras siga así, sin la VPN el tráfico saldría sin protección",
            "no se pudo contactar con el servicio; comprueba la conexión a Internet",
            "el servicio dio una respuesta que este programa no entiende",
            "no se completó el handshake con el servidor",
            "el túnel conecta pero no pasa tráfico",
            "Elegir aplicaciones", "Mis dispositivos (web)", "Copiar registro",
            "Actualizar ahora", "Guardar lista", "Motor:", "Servidor:",
            "Buscar actualizaciones", "(la de la VPN)", "Acceso a red local",
            "Abrir panel",
            "Internet bloqueado", "modo velocidad",
            "Para actualizar hay que estar conectado a la VPN: la versión nueva se descarga por ella.",
            "en una hora", "Primero entra con tu llave.",
            "activa", "apagada",
            "buscar", "instalar", "negociar", "retirar", "comprobar",
            ", respuestas", "activa (ML-KEM-768)", "pendiente", "no", "ahora",
            "EvveRa cerrado. Puedes cerrar esta ventana.",
            "Mi PC",
            "Tus dispositivos se ven y se quitan en servicio.example/cuenta, con la llave.",
            "La llave no es válida.",
            "La cuenta está suspendida.",
            "La clave pública del dispositivo no es válida.",
            "Esa clave pública ya está registrada.",
            "La cuenta ya tiene el máximo de dispositivos. Quita uno para añadir este.",
            "Se están creando demasiadas cuentas ahora mismo. Prueba dentro de un rato.",
            "No quedan direcciones libres en este servidor.",
            "No se pudo dar de alta el dispositivo. Inténtalo de nuevo.",
            "No existe ese dispositivo.",
            "Petición no válida.",
            "Este dispositivo no está registrado.",
            "Demasiados intentos seguidos. Espera unos segundos.",
            "y enviado", "demasiadas peticiones seguidas", "respuesta demasiado larga",
            "se enviaron {} paquetes al servidor (UDP 51006) y no volvió ninguna respuesta: algo en tu red, tu router o el proveedor del servidor bloquea ese tráfico, o el servidor no está escuchando.",
            "Para usar esta ({}), ciérrala con «Salir» desde su icono junto al reloj y abre esta de nuevo.",
            "No se pudo crear o leer la identidad de este móvil ({}). Prueba «Restablecer identidad».",
            "Este equipo está registrado como «{}». Su dirección dentro de la VPN es {}.",
            "Instalando la versión {}… EvveRa se cerrará y volverá a abrirse sola.",
            "Este móvil está registrado como «{}». Su dirección dentro de la VPN es {}.",
            "el equipo quedó registrado, pero no se pudo guardar en este PC: {}",
            "hay otra VPN conectada ({}): desconéctala antes de usar EvveRa",
            "proxy local ({}): {} — ¿hay otra copia de EvveRa abierta?",
            "Hay una versión nueva ({}): abrir el panel para actualizar",
            "«{}» no es una red admitida (ejemplo: 203.0.113.0/24)",
            "No se pudo renovar la identidad de este equipo: {}",
            "Ya hay otra versión de EvveRa en marcha ({}).",
            "No se pudo cargar la identidad de este equipo: {}",
            "No se pudo {} la clave: {}. Se reintentará sola {}.",
            "{} hay que conectar una vez en modo velocidad.",
            "No se pudo {} la clave: {}. Se reintentará sola{}",
            "«{}» no es una dirección, una red ni una web",
            "el servidor de actualizaciones respondió {}",
            "Se va a descargar e instalar la versión {}.",
            "Ahora mismo van por fuera {} direcciones{}.",
            "(¡no es la de la VPN, que sale por {}!)",
            "dirección de dispositivo no válida: {}",
            "«{}»: solo se admiten direcciones IPv4",
            "Android no permite iniciar la VPN: {}",
            "Entregando la versión {} a Android…",
            "No se instaló la actualización{}",
            "No se pudo {} la actualización: {}",
            "Solo {} aplicaciones usan la VPN",
            "Error del motor de WireGuard: {}",
            "no se pudo guardar la clave: {}",
            "Tienes la última versión ({}).",
            "Descargando la versión {}… {} %",
            "{} aplicaciones van por fuera",
            "No se pudo abrir el panel: {}",
            "No se pudo actualizar: {} ({}).",
            "Descargando la versión {}…",
            "Protección poscuántica: {}",
            "El servicio respondió {}.",
            "Hay una versión nueva: {}",
            "{} aplicaciones elegidas.",
            "el servidor respondió {}",
            "Abre en el navegador: {}",
            "No se pudo consultar: {}",
            "Descargar e instalar {}",
            "Versión instalada: {}.{}",
            "Recibido {} y enviado {}",
            "{} destinos por fuera",
            "Identidad dañada: {}",
            "Versión {} ·",
            "{} (desde {})",
            "hace {} s",
        };
    }

}
