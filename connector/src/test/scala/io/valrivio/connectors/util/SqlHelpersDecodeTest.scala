/*
 * Tests decoding of ClickHouse values into Spark values and rows. decode fills schema fields that
 * the record lacks with null, and it names the field and type that fail. clickhouseToSpark
 * converts single values, including UInt64 into BigInt and array text into BigDecimal arrays.
 */
package io.valrivio.connectors.util

import com.clickhouse.data.value.{ClickHouseBigIntegerValue, ClickHouseIntegerValue, ClickHouseIpv6Value, ClickHouseStringValue}
import com.clickhouse.data.{ClickHouseColumn, ClickHouseSimpleRecord, ClickHouseValue}
import io.valrivio.connectors.errors.ClickHouseToSparkDecodeException
import org.apache.spark.sql.types._
import org.apache.spark.unsafe.types.UTF8String
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.math.BigInteger
import java.net.Inet6Address
import scala.jdk.CollectionConverters._

class SqlHelpersDecodeTest {
  /**
   * Every column is named c; only each pair's type and value matter.
   */
  private def record(values: (String, ClickHouseValue)*) = ClickHouseSimpleRecord.of(
    values.map { case (chType, _) => ClickHouseColumn.of("c", chType) }.asJava, values.map(_._2).toArray)

  @Test def decodesRecordsIntoRowsWithNullFill(): Unit = {
    val mapped = Inet6Address.getByAddress(null, Array.fill[Byte](10)(0) ++ Array[Byte](-1, -1, 10, 0, 0, 1), null)
    val schema = StructType(Seq(
      StructField("n", IntegerType), StructField("ip", StringType), StructField("xs", ArrayType(IntegerType)),
      StructField("missing", StringType)))
    // The schema has four fields but the record only three, so the fourth is null. The String "[1,
    // 2, 3]" is parsed into the IntegerType array.
    val row = SqlHelpers.decode(record(
      "Int32" -> ClickHouseIntegerValue.of(7),
      "IPv6" -> ClickHouseIpv6Value.of(mapped),
      "String" -> ClickHouseStringValue.of("[1, 2, 3]")), schema)

    assertEquals(4, row.numFields)
    assertEquals(7, row.getInt(0))
    assertEquals(UTF8String.fromString("::ffff:10.0.0.1"), row.getUTF8String(1))
    assertEquals(Seq(1, 2, 3), row.getArray(2).toIntArray().toSeq)
    assertTrue(row.isNullAt(3))
    // recordToString lists each field's index, value and value class.
    assertEquals(s"Record(Field 0: ClickHouseIntegerValue[7] (${classOf[ClickHouseIntegerValue].getName}))",
      SqlHelpers.recordToString(record("Int32" -> ClickHouseIntegerValue.of(7))))
  }

  @Test def decodesUInt64ToBigIntDecimalArraysToBigDecimalsAndNamesFieldsThatFail(): Unit = {
    // 18446744073709551615 is UInt64's maximum and too big for Long, so it decodes to BigInt under
    // DecimalType(38, 0).
    val max = ClickHouseBigIntegerValue.of(new BigInteger("18446744073709551615"))
    assertEquals(BigInt("18446744073709551615"), SqlHelpers.clickhouseToSpark[BigInt](max, DecimalType(38, 0), sparkTypeIsNullable = true))
    // Array text parsed into BigDecimals under the default decimal type.
    assertEquals(Seq(BigDecimal("1.5"), BigDecimal("2.25")), SqlHelpers.clickhouseToSpark[Array[BigDecimal]](
      ClickHouseStringValue.of("[1.5, 2.25]"), ArrayType(DecimalType.SYSTEM_DEFAULT), sparkTypeIsNullable = true).toSeq)

    // "abc" can't become IntegerType, and the error starts with the field name and Spark type.
    val e = assertThrows(classOf[ClickHouseToSparkDecodeException],
      () => SqlHelpers.decode(record("String" -> ClickHouseStringValue.of("abc")), StructType(Seq(StructField("n", IntegerType)))))
    assertTrue(e.getMessage.startsWith("Error decoding field: n as spark type: IntegerType"), e.getMessage)
  }
}
