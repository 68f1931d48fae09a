/* Stand-in for the event transport runtime's reasons for dropping events (renamed); stored by ordinal. */
package v1

enum class c_2 { MAX_RETRIES_REACHED, INVALID_PAYLOD }
