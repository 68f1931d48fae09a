/* Stand-in for the event transport runtime's priorities (renamed); stored by ordinal. */
package p1

enum class d_2 { DEFAULT, VERY_LOW, HIGHEST }
