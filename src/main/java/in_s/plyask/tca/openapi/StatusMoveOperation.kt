package in_s.plyask.tca.openapi

/**
 * status is a StatusMoveOperationEnum name (the reply of changeLoadMapPath) or a StatusMoveEnum name
 * (the move's progress pushed through ManagerSSE).
 */
data class StatusMoveOperation(
    val status: String
)
