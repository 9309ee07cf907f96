package model.requestmodels

import androidx.annotation.Keep
import model.Organisation
import model.SafeMateUser

//value wrapper
@Keep
class LoginRequestWrapper(
    val organisation: Organisation = Organisation(),
    val safeMateUser: SafeMateUser = SafeMateUser(),
    val token: String = "",
    val username: String = ""
)
