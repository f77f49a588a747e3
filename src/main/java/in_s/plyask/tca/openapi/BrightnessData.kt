package in_s.plyask.tca.openapi

/**
 * Window brightness from 0 to 1; a negative value gives the control back to the system setting.
 */
data class BrightnessData(
    val brightness: Float
)
