package in_s.plyask.tca.data

/**
 * Atributo para abrir el documento.
 */
enum class OpenOperationAttributeEnum(val attribute: String) {
    /**
     * Each mode keeps its literal lowercase string in attribute.
     */
    R("r"),
    W("w"),
    A("a")
}
