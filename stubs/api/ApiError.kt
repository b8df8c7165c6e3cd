// Stand-in for the API failure that TypedWrapper maps (status code only)
package api

class ApiError(val status: Status) : Exception()
class Status(val code: Int)
