/*
 * Filters an in-memory user list into a two-column cursor of code and description for a loader. A
 * user is kept when either column contains the query, ignoring case.
 */
package app.forms.binding

import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import app.comm.session.QueryCursorLoader
import com.belroren.mcommons.model.ListDialogElem

class UserSearchCursor(context: Context,
                       private val users: ArrayList<ListDialogElem>,
                       private val query: String?): QueryCursorLoader(context) {

    override fun queryCursor(): Cursor {
        val matrixCursor = MatrixCursor(arrayOf("code", "description"))
        val iter = users.iterator()
        while (iter.hasNext()) {
            val user = iter.next()
            val description = user.description
            // A null or empty query keeps every user; otherwise the query "an" keeps a user with
            // code "ANA" or description "Planning" and skips the rest.
            if (query != null && query.isNotEmpty()) {
                val code = user.code
                if (code.contains(query, ignoreCase = true).not() && description.contains(query, ignoreCase = true).not()) {
                    continue
                }
            }
            matrixCursor.addRow(arrayOf(user.code, description))
        }
        return matrixCursor
    }
}
