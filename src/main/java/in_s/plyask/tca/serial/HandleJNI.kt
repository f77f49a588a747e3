/*
 * Loads the arq_sr_lib native library on construction and exposes its two native functions through
 * suspend wrappers that call them directly.
 */
package in_s.plyask.tca.serial

class HandleJNI {

    init {
        System.loadLibrary("arq_sr_lib")
    }

    suspend fun initSr() {
        this.init_sr()
    }

    suspend fun runSr(data_in: ByteArray, data_out: ByteArray, proto_in: ByteArray, proto_out: ByteArray) {
        this.run_sr(data_in, data_out, proto_in, proto_out)
    }

    private external fun init_sr()
    private external fun run_sr(data_in: ByteArray, data_out: ByteArray, proto_in: ByteArray, proto_out: ByteArray)

}
