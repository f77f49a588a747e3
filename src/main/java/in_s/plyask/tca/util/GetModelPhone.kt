/*
 * Builds a readable device name from the manufacturer and model fields.
 */
package in_s.plyask.tca.util

import android.os.Build

import java.util.Locale

/**
 * Получаем модель телефона
 */
fun getModelPhoneName(): String {
	val manufacturer = Build.MANUFACTURER
	val model = Build.MODEL
	// Manufacturer "acme" with model "Acme X1" gives "Acme X1", while model "X1" gives "Acme X1"
	// as well.
	return if (model.lowercase(Locale.getDefault()).startsWith(manufacturer.lowercase(Locale.getDefault()))) {
		capitalize(model)
	} else {
		capitalize(manufacturer) + " " + model
	}
}

private fun capitalize(s: String?): String {
	if (s == null || s.isEmpty()) {
		return ""
	}
	val first = s[0]
	return if (Character.isUpperCase(first)) {
		s
	} else {
		Character.toUpperCase(first) + s.substring(1)
	}
}
