package in_s.plyask.tca.util

import android.webkit.MimeTypeMap

// MIME-тип файла по расширению его имени или пути
fun String.getMimeType(): String =
    MimeTypeMap.getSingleton().getMimeTypeFromExtension(substringAfterLast('.', "").lowercase()) ?: "*/*"

// Получает общий MIME-тип на основе совпадения для списка других MIME-типов
fun List<String>.getMimeType() : String {
    // Sets, so repeated types and subtypes count once.
    val types = HashSet<String>(this.size)
    val subtypes = HashSet<String>(this.size)

    for (mime in this) {
        val split = mime.getMimeType().split("/")
        if (split.size != 2) return "*/*" // некорректный формат => "любой" тип
        types += split.getOrNull(0) ?: ""
        subtypes += split.getOrNull(1) ?: ""
    }

    // One type with one subtype is returned exactly; one type with several subtypes is widened.
    return when {
        types.size == 1 && subtypes.size == 1 -> "${types.first()}/${subtypes.first()}"

        types.size == 1 -> "${types.first()}/*"

        else -> "*/*" // несколько типов
    }
}
