package stubs

/**
 * Stand-in for the image upload host: stores each multipart "image" part it is sent, answers
 * {"url": …} and then serves the stored bytes at that URL.
 */
class ImageHostStub : StubServer() {
    val images = mutableMapOf<String, ByteArray>()

    override fun handle(request: Request): Reply {
        if (request.method == "GET") {
            val bytes = images[request.path] ?: return error(404, "No such image")
            return Reply(200, "application/octet-stream", bytes)
        }
        if (request.method != "POST" || request.path != "/upload") return error(404, "No route")
        val boundary = request.headers["content-type"]?.substringAfter("boundary=", "")?.trim('"')
            ?.takeIf { it.isNotEmpty() } ?: return error(400, "Expected multipart/form-data")
        val part = partNamed(request.body, boundary, "image") ?: return error(400, "No image part")
        val path = "/i/${images.size + 1}"
        images[path] = part
        return json(200, obj("url" to url + path))
    }

    /** The bytes of the form part [name], read as ISO-8859-1 so every byte maps to one char. */
    private fun partNamed(body: ByteArray, boundary: String, name: String): ByteArray? {
        val text = String(body, Charsets.ISO_8859_1)
        return text.split("--$boundary").firstOrNull { "name=\"$name\"" in it.substringBefore("\r\n\r\n") }
            ?.substringAfter("\r\n\r\n")?.removeSuffix("\r\n")?.toByteArray(Charsets.ISO_8859_1)
    }
}
