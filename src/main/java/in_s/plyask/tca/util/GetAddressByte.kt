package in_s.plyask.tca.util

import in_s.plyask.tca.serial.AddressesList
import kotlin.random.Random

/**
 * Генерируем случайное значение адреса в диапазоне, зависящем от addressesList
 */
fun getAddressByte(addressesList: AddressesList): Byte = when (addressesList) {
    //Генерируем адрес GPS
    AddressesList.GPS -> Random.nextInt(from = 0, until = 127)
    //Генерируем адрес DEFAULT
    AddressesList.DEFAULT -> Random.nextInt(from = 127, until = 255)
    //В противном случае генерируем случайное число в диапазоне 127..254
    else -> Random.nextInt(from = 127, until = 255)
}.toByte()
