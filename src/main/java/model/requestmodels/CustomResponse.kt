package model.requestmodels

//value wrapper
data class CustomResponse(
    val argument: Any
)
