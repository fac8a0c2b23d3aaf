package io.ionic.starter

/**
 * Lookup from a "number-number" key to a "C" code. Several keys share one code, for example "23-1"
 * and "28-1" both give "C0015". A key that is absent yields null from get.
 */
val SENSORS = mapOf(
  "30-1" to "C0001",
  "7-1" to "C0002",
  "60-1" to "C0003",
  "18-1" to "C0004",
  "3-1" to "C0005",
  "31-1" to "C0006",
  "104-1" to "C0008",
  "1-1" to "C0010",
  "108-1" to "C0011",
  "105-3" to "C0012",
  "20-1" to "C0013",
  "107-1" to "C0014",
  "23-1" to "C0015",
  "28-1" to "C0015",
  "36-1" to "C0016",
  "135-5" to "C0016",
  "136-5" to "C0016",
  "76-1" to "C0017",
  "27-1" to "C0018",
  "78-1" to "C0019",
  "148-1" to "C0020",
  "97-1" to "C0021",
  "149-1" to "C0024",
  "98-1" to "C0025",
  "113-1" to "C0028",
  "153-1" to "C0029",
  "163-6" to "C0036",
  "7-7" to "C0037",
  "161-1" to "C0039",
  "164-1" to "C0039",
  "181-1" to "C0040",
  "156-2" to "C0041",
  "160-1" to "C0042",
  "150-3" to "C0043",
  "150-5" to "C0043",
  "182-17" to "C0044",
  "162-1" to "C0053",
  "59-1" to "C0054",
  "96-2" to "C1036"
)
