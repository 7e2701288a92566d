package io.valrivio.connectors.spark

import org.apache.spark.sql.catalyst.encoders.ExpressionEncoder
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Encoder, SQLContext, SQLImplicits, SparkSession}

import scala.reflect.runtime.universe.{TypeTag, typeTag}
import scala.reflect.{ClassTag, classTag}

object DataTypeHelper {
  /**
   * The Spark type of each class [[HdxSummaryUtils.mapClickHouseTypeToSpark]] hands out. BigInt is DecimalType(38, 0),
   * which SqlHelpers.clickhouseToSpark turns back into BigInt.
   */
  def classTagToDataType[T: ClassTag]: DataType = dataTypeOf(classTag[T].runtimeClass)

  private def dataTypeOf(clazz: Class[_]): DataType = clazz match {
    case c if c == classOf[String] => StringType
    case c if c == classOf[Double] => DoubleType
    case c if c == classOf[Float] => FloatType
    case c if c == classOf[Long] => LongType
    case c if c == classOf[Int] => IntegerType
    case c if c == classOf[Short] => ShortType
    case c if c == classOf[Byte] => ByteType
    case c if c == classOf[Boolean] => BooleanType
    case c if c == classOf[java.sql.Timestamp] => TimestampType
    case c if c == classOf[BigInt] => DecimalType(38, 0)
    // Arrays of primitives hold no nulls
    case c if c.isArray => ArrayType(dataTypeOf(c.getComponentType), containsNull = !c.getComponentType.isPrimitive)
    case c => throw new IllegalArgumentException(s"No Spark type for $c")
  }

  /**
   * The implicit Encoders of the summary result types: Spark's own for this session, plus BigInt and arrays.
   */
  class ImplicitEncoders(spark: SparkSession) extends SQLImplicits {
    override protected def _sqlContext: SQLContext = spark.sqlContext

    implicit val newBigIntEncoder: Encoder[BigInt] = ExpressionEncoder[BigInt]()

    def newArrayEncoder[T](implicit tag: TypeTag[T], classTag: ClassTag[T]): Encoder[Array[T]] =
      ExpressionEncoder[Array[T]]()(typeTag[Array[T]])
  }
}
