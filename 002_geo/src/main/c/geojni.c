/*
 * geojni: the native side of com.pribedex.geo.TDGeoJNI, over GDAL's C API.
 *
 * It holds GDAL's objects itself, one of each at a time: the driver, the data source, the layer, its feature
 * definition, the current field definition, the current feature and the spatial reference. Text crosses to and
 * from Java as UTF-8, the encoding of GDAL's strings.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#include "gdal.h"
#include "ogr_api.h"
#include "ogr_srs_api.h"
#include "cpl_conv.h"
#include "cpl_error.h"
#include "cpl_string.h"

#include "com_pribedex_geo_TDGeoJNI.h"

#define JNI(name) Java_com_pribedex_geo_TDGeoJNI_##name

/* Geometries over the size of the LOB work table's column, BLOB(16000000), cannot be given. */
#define MAX_GEOMETRY_BYTES 16000000
/* The column width of text and binary fields whose width the format does not say (GeoJSON's, say). */
#define DEFAULT_WIDTH 2000
/* TDGeoJNI's geometry type for a layer without geometry. */
#define NO_GEOMETRY 100

static GDALDriverH driver;
static GDALDatasetH dataSource;
static OGRLayerH layer;
static OGRFeatureDefnH featureDefn;
static OGRFieldDefnH fieldDefn;
static OGRFeatureH feature;
static OGRSpatialReferenceH spatialRef;

/* ------------------------------------------------------------------ Java values */

static jclass stringClass, integerClass, doubleClass;
static jmethodID stringFromBytes, stringGetBytes, integerValueOf, doubleValueOf;
static jstring utf8;

static void lookUpJavaClasses(JNIEnv *env)
{
    if (stringClass != NULL)
        return;
    stringClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/String"));
    integerClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Integer"));
    doubleClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Double"));
    stringFromBytes = (*env)->GetMethodID(env, stringClass, "<init>", "([BLjava/lang/String;)V");
    stringGetBytes = (*env)->GetMethodID(env, stringClass, "getBytes", "(Ljava/lang/String;)[B");
    integerValueOf = (*env)->GetStaticMethodID(env, integerClass, "valueOf", "(I)Ljava/lang/Integer;");
    doubleValueOf = (*env)->GetStaticMethodID(env, doubleClass, "valueOf", "(D)Ljava/lang/Double;");
    utf8 = (*env)->NewGlobalRef(env, (*env)->NewStringUTF(env, "UTF-8"));
}

static jbyteArray javaBytes(JNIEnv *env, const void *bytes, int length)
{
    jbyteArray array = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, array, 0, length, (const jbyte *) bytes);
    return array;
}

static jstring javaString(JNIEnv *env, const char *text)
{
    jbyteArray bytes;
    jstring string;
    if (text == NULL)
        return NULL;
    lookUpJavaClasses(env);
    bytes = javaBytes(env, text, (int) strlen(text));
    string = (*env)->NewObject(env, stringClass, stringFromBytes, bytes, utf8);
    (*env)->DeleteLocalRef(env, bytes);
    return string;
}

/* A copy of the Java string in UTF-8, to be freed with CPLFree; NULL for null. */
static char *cString(JNIEnv *env, jstring string)
{
    jbyteArray bytes;
    jsize length;
    char *text;
    if (string == NULL)
        return NULL;
    lookUpJavaClasses(env);
    bytes = (*env)->CallObjectMethod(env, string, stringGetBytes, utf8);
    length = (*env)->GetArrayLength(env, bytes);
    text = CPLMalloc(length + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) text);
    text[length] = '\0';
    (*env)->DeleteLocalRef(env, bytes);
    return text;
}

/* ------------------------------------------------------------------ set-up */

JNIEXPORT jboolean JNICALL JNI(intJNI)(JNIEnv *env, jclass cls)
{
    GDALAllRegister();
    lookUpJavaClasses(env);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL JNI(OGRRegisterAll)(JNIEnv *env, jclass cls)
{
    OGRRegisterAll();
}

JNIEXPORT void JNICALL JNI(CPLSetConfigOption)(JNIEnv *env, jclass cls, jstring encoding)
{
    char *value = cString(env, encoding);
    CPLSetConfigOption("SHAPE_ENCODING", value);
    CPLFree(value);
}

/* ------------------------------------------------------------------ data source and layer */

static void closeDataSource(void)
{
    if (dataSource != NULL)
        GDALClose(dataSource);
    dataSource = NULL;
    layer = NULL;
    featureDefn = NULL;
    fieldDefn = NULL;
}

/* The import opens any vector format; the export reopens an earlier output of its own driver for update. */
JNIEXPORT jboolean JNICALL JNI(OGRSFDriverRegistrar_1Open)(JNIEnv *env, jclass cls, jstring name, jboolean update)
{
    const char *allowedDrivers[2] = { NULL, NULL };
    char *path = cString(env, name);
    closeDataSource();
    if (update) {
        allowedDrivers[0] = GDALGetDriverShortName(driver);
        /* The export looks for an existing data source before it creates one: a miss there is no error. */
        CPLPushErrorHandler(CPLQuietErrorHandler);
    }
    dataSource = GDALOpenEx(path, GDAL_OF_VECTOR | (update ? GDAL_OF_UPDATE : 0),
                            update ? allowedDrivers : NULL, NULL, NULL);
    if (update)
        CPLPopErrorHandler();
    CPLFree(path);
    return dataSource != NULL;
}

JNIEXPORT void JNICALL JNI(GeoLayerImportHelper_1CloseDataSource)(JNIEnv *env, jclass cls)
{
    closeDataSource();
}

JNIEXPORT void JNICALL JNI(OGRDataSource_1DestroyDataSource)(JNIEnv *env, jclass cls)
{
    closeDataSource();
}

JNIEXPORT jint JNICALL JNI(GetOGRDataSource_1GetLayerCount)(JNIEnv *env, jclass cls)
{
    return dataSource == NULL ? 0 : GDALDatasetGetLayerCount(dataSource);
}

JNIEXPORT jboolean JNICALL JNI(poDS_1GetLayer)(JNIEnv *env, jclass cls, jint index)
{
    layer = dataSource == NULL ? NULL : GDALDatasetGetLayer(dataSource, index);
    return layer != NULL;
}

JNIEXPORT jboolean JNICALL JNI(poDS_1GetLayerByName)(JNIEnv *env, jclass cls, jstring name)
{
    char *layerName = cString(env, name);
    layer = dataSource == NULL ? NULL : GDALDatasetGetLayerByName(dataSource, layerName);
    CPLFree(layerName);
    return layer != NULL;
}

JNIEXPORT jboolean JNICALL JNI(poLayer_1GetLayerDefn)(JNIEnv *env, jclass cls)
{
    featureDefn = layer == NULL ? NULL : OGR_L_GetLayerDefn(layer);
    return featureDefn != NULL;
}

JNIEXPORT jstring JNICALL JNI(poLayer_1GetLayerDefn_1GetName)(JNIEnv *env, jclass cls)
{
    return layer == NULL ? NULL : javaString(env, OGR_FD_GetName(OGR_L_GetLayerDefn(layer)));
}

JNIEXPORT jstring JNICALL JNI(GetOGRLayer_1GetGeometryColumn)(JNIEnv *env, jclass cls)
{
    return layer == NULL ? NULL : javaString(env, OGR_L_GetGeometryColumn(layer));
}

/* ------------------------------------------------------------------ import: layer definition */

JNIEXPORT jstring JNICALL JNI(OGRFeatureDefn_1GetName)(JNIEnv *env, jclass cls)
{
    return javaString(env, OGR_FD_GetName(featureDefn));
}

JNIEXPORT jint JNICALL JNI(OGRFeatureDefn_1GetFieldCount)(JNIEnv *env, jclass cls)
{
    return OGR_FD_GetFieldCount(featureDefn);
}

JNIEXPORT jint JNICALL JNI(OGRFeatureDefn_1GetGeomType)(JNIEnv *env, jclass cls)
{
    OGRwkbGeometryType type = OGR_FD_GetGeomType(featureDefn);
    return type == wkbNone ? NO_GEOMETRY : (jint) OGR_GT_Flatten(type);
}

JNIEXPORT jboolean JNICALL JNI(OGRFeatureDefn_1GetFieldDefn)(JNIEnv *env, jclass cls, jint index)
{
    fieldDefn = OGR_FD_GetFieldDefn(featureDefn, index);
    return fieldDefn != NULL;
}

JNIEXPORT jstring JNICALL JNI(OGRFieldDefn_1GetNameRef)(JNIEnv *env, jclass cls)
{
    return javaString(env, OGR_Fld_GetNameRef(fieldDefn));
}

/* The column type in the database's terms; ReadNextFeature gives the values to match. */
JNIEXPORT jstring JNICALL JNI(OGRFieldDefn_1GetSQLColTypeFromOGRFieldDefn)(JNIEnv *env, jclass cls)
{
    char type[32];
    int width = OGR_Fld_GetWidth(fieldDefn) > 0 ? OGR_Fld_GetWidth(fieldDefn) : DEFAULT_WIDTH;
    switch (OGR_Fld_GetType(fieldDefn)) {
    case OFTInteger:
        return javaString(env, "INTEGER");
    case OFTInteger64:
    case OFTReal:
        return javaString(env, "FLOAT");
    case OFTDate:
        return javaString(env, "DATE");
    case OFTTime:
        return javaString(env, "TIME");
    case OFTDateTime:
        return javaString(env, "TIMESTAMP(0)");
    case OFTBinary:
        snprintf(type, sizeof type, "VARBYTE(%d)", width);
        return javaString(env, type);
    default:
        snprintf(type, sizeof type, "VARCHAR(%d)", width);
        return javaString(env, type);
    }
}

/* ------------------------------------------------------------------ import: features */

/* Integer, Double, String (dates and times as text the database takes) or byte[]; null when unset. */
static jobject fieldValue(JNIEnv *env, OGRFeatureH f, int i)
{
    int year, month, day, hour, minute, timeZone, length;
    float second;
    char text[32];
    const GByte *bytes;
    OGRFieldType type = OGR_Fld_GetType(OGR_F_GetFieldDefnRef(f, i));
    if (!OGR_F_IsFieldSetAndNotNull(f, i))
        return NULL;
    switch (type) {
    case OFTInteger:
        return (*env)->CallStaticObjectMethod(env, integerClass, integerValueOf, OGR_F_GetFieldAsInteger(f, i));
    case OFTInteger64:
    case OFTReal:
        return (*env)->CallStaticObjectMethod(env, doubleClass, doubleValueOf, OGR_F_GetFieldAsDouble(f, i));
    case OFTBinary:
        bytes = OGR_F_GetFieldAsBinary(f, i, &length);
        return javaBytes(env, bytes, length);
    case OFTDate:
    case OFTTime:
    case OFTDateTime:
        OGR_F_GetFieldAsDateTimeEx(f, i, &year, &month, &day, &hour, &minute, &second, &timeZone);
        if (type == OFTDate)
            snprintf(text, sizeof text, "%04d-%02d-%02d", year, month, day);
        else if (type == OFTTime)
            snprintf(text, sizeof text, "%02d:%02d:%02d", hour, minute, (int) second);
        else
            snprintf(text, sizeof text, "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, (int) second);
        return javaString(env, text);
    default:
        return javaString(env, OGR_F_GetFieldAsString(f, i));
    }
}

static void setElement(JNIEnv *env, jobjectArray row, int i, jobject value)
{
    (*env)->SetObjectArrayElement(env, row, i, value);
    if (value != NULL)
        (*env)->DeleteLocalRef(env, value);
}

JNIEXPORT jboolean JNICALL JNI(ReadNextFeature)(JNIEnv *env, jclass cls, jobjectArray row, jbooleanArray isValid,
                                                jboolean wkb)
{
    OGRFeatureH f;
    OGRGeometryH geometry;
    jboolean valid = JNI_TRUE;
    jobject value = NULL;
    jsize slots = (*env)->GetArrayLength(env, row);
    int i, fields, size;
    unsigned char *buffer;
    char *text = NULL;

    if (layer == NULL || (f = OGR_L_GetNextFeature(layer)) == NULL)
        return JNI_FALSE;
    lookUpJavaClasses(env);
    fields = OGR_F_GetFieldCount(f);
    for (i = 0; i < fields && i < slots; i++)
        setElement(env, row, i, fieldValue(env, f, i));

    /* The geometry takes the slot after the fields, when the row has one. */
    if (slots > fields) {
        geometry = OGR_F_GetGeometryRef(f);
        if (geometry != NULL && wkb) {
            size = OGR_G_WkbSize(geometry);
            buffer = size <= MAX_GEOMETRY_BYTES ? CPLMalloc(size) : NULL;
            if (buffer != NULL && OGR_G_ExportToWkb(geometry, wkbNDR, buffer) == OGRERR_NONE)
                value = javaBytes(env, buffer, size);
            else
                valid = JNI_FALSE;
            CPLFree(buffer);
        } else if (geometry != NULL) {
            if (OGR_G_ExportToWkt(geometry, &text) == OGRERR_NONE)
                value = javaString(env, text);
            else
                valid = JNI_FALSE;
            CPLFree(text);
        }
        setElement(env, row, fields, value);
    }
    (*env)->SetBooleanArrayRegion(env, isValid, 0, 1, &valid);
    OGR_F_Destroy(f);
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ export */

JNIEXPORT jboolean JNICALL JNI(OGRSFDriverRegistrar_1GetRegistrar_1GetDriverByName)(JNIEnv *env, jclass cls,
                                                                                    jstring name)
{
    char *driverName = cString(env, name);
    driver = GDALGetDriverByName(driverName);
    CPLFree(driverName);
    return driver != NULL;
}

JNIEXPORT jboolean JNICALL JNI(poDriver_1CreateDataSource)(JNIEnv *env, jclass cls, jstring name, jstring options)
{
    char *path = cString(env, name);
    char *option = cString(env, options);
    char **createOptions = option == NULL ? NULL : CSLAddString(NULL, option);
    closeDataSource();
    dataSource = driver == NULL ? NULL : GDALCreate(driver, path, 0, 0, 0, GDT_Unknown, createOptions);
    CSLDestroy(createOptions);
    CPLFree(option);
    CPLFree(path);
    return dataSource != NULL;
}

/* 100 is no geometry, 0 unknown, 1 to 7 the 2D types and -1 to -7 their 2.5D forms. */
static OGRwkbGeometryType geometryType(int type)
{
    if (type == NO_GEOMETRY)
        return wkbNone;
    return type < 0 ? OGR_GT_SetZ((OGRwkbGeometryType) -type) : (OGRwkbGeometryType) type;
}

JNIEXPORT jboolean JNICALL JNI(poDS_1CreateLayer)(JNIEnv *env, jclass cls, jstring name, jstring coordinateSystem,
                                                  jint geomType)
{
    char *layerName = cString(env, name);
    char *srs = cString(env, coordinateSystem);
    if (spatialRef != NULL)
        OSRRelease(spatialRef);
    spatialRef = OSRNewSpatialReference(NULL);
    OSRSetAxisMappingStrategy(spatialRef, OAMS_TRADITIONAL_GIS_ORDER);
    layer = NULL;
    if (dataSource != NULL && srs != NULL && OSRSetFromUserInput(spatialRef, srs) == OGRERR_NONE)
        layer = GDALDatasetCreateLayer(dataSource, layerName, spatialRef, geometryType(geomType), NULL);
    CPLFree(srs);
    CPLFree(layerName);
    return layer != NULL;
}

JNIEXPORT void JNICALL JNI(poDS_1CreateField)(JNIEnv *env, jclass cls, jstring name, jint type, jint width,
                                              jint precision)
{
    char *fieldName = cString(env, name);
    OGRFieldDefnH field = OGR_Fld_Create(fieldName, (OGRFieldType) type);
    OGR_Fld_SetWidth(field, width);
    OGR_Fld_SetPrecision(field, precision);
    OGR_L_CreateField(layer, field, TRUE);
    OGR_Fld_Destroy(field);
    CPLFree(fieldName);
}

JNIEXPORT jboolean JNICALL JNI(OGRFeature_1CrtFeature)(JNIEnv *env, jclass cls)
{
    feature = layer == NULL ? NULL : OGR_F_Create(OGR_L_GetLayerDefn(layer));
    return feature != NULL;
}

JNIEXPORT void JNICALL JNI(OGRFeature_1DestroyFeature)(JNIEnv *env, jclass cls)
{
    if (feature != NULL)
        OGR_F_Destroy(feature);
    feature = NULL;
}

JNIEXPORT jboolean JNICALL JNI(poLayer_1CreateFeature)(JNIEnv *env, jclass cls)
{
    return layer != NULL && feature != NULL && OGR_L_CreateFeature(layer, feature) == OGRERR_NONE;
}

/* The field named name when it is not null, else the field at index. */
static int fieldIndex(JNIEnv *env, jstring name, jint index)
{
    char *fieldName;
    int i;
    if (name == NULL)
        return index;
    fieldName = cString(env, name);
    i = OGR_F_GetFieldIndex(feature, fieldName);
    CPLFree(fieldName);
    return i;
}

JNIEXPORT void JNICALL JNI(poFeature_1SetField__Ljava_lang_String_2II)(JNIEnv *env, jclass cls, jstring name,
                                                                        jint index, jint value)
{
    OGR_F_SetFieldInteger(feature, fieldIndex(env, name, index), value);
}

JNIEXPORT void JNICALL JNI(poFeature_1SetField__Ljava_lang_String_2ID)(JNIEnv *env, jclass cls, jstring name,
                                                                        jint index, jdouble value)
{
    OGR_F_SetFieldDouble(feature, fieldIndex(env, name, index), value);
}

JNIEXPORT void JNICALL JNI(poFeature_1SetField__Ljava_lang_String_2ILjava_lang_String_2)(JNIEnv *env, jclass cls,
                                                                                          jstring name, jint index,
                                                                                          jstring value)
{
    char *text = cString(env, value);
    OGR_F_SetFieldString(feature, fieldIndex(env, name, index), text == NULL ? "" : text);
    CPLFree(text);
}

JNIEXPORT void JNICALL JNI(poFeature_1SetField__Ljava_lang_String_2II_3B)(JNIEnv *env, jclass cls, jstring name,
                                                                           jint index, jint length, jbyteArray value)
{
    jbyte *bytes = (*env)->GetByteArrayElements(env, value, NULL);
    OGR_F_SetFieldBinary(feature, fieldIndex(env, name, index), length, (GByte *) bytes);
    (*env)->ReleaseByteArrayElements(env, value, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL JNI(poFeature_1SetField__Ljava_lang_String_2IIIIIIII)(JNIEnv *env, jclass cls, jstring name,
                                                                              jint index, jint year, jint month,
                                                                              jint day, jint hour, jint minute,
                                                                              jint second, jint timeZoneFlag)
{
    OGR_F_SetFieldDateTime(feature, fieldIndex(env, name, index), year, month, day, hour, minute, second,
                           timeZoneFlag);
}

JNIEXPORT void JNICALL JNI(poFeature_1SetGeometry__ILjava_lang_String_2)(JNIEnv *env, jclass cls, jint geomType,
                                                                          jstring wkt)
{
    OGRGeometryH geometry = NULL;
    char *text = cString(env, wkt);
    char *next = text;
    if (text == NULL)
        geometry = OGR_G_CreateGeometry(geometryType(geomType));
    else
        OGR_G_CreateFromWkt(&next, NULL, &geometry);
    if (geometry != NULL)
        OGR_F_SetGeometryDirectly(feature, geometry);
    CPLFree(text);
}

JNIEXPORT void JNICALL JNI(poFeature_1SetGeometry__I_3BI)(JNIEnv *env, jclass cls, jint geomType, jbyteArray wkb,
                                                          jint length)
{
    OGRGeometryH geometry = NULL;
    jbyte *bytes = (*env)->GetByteArrayElements(env, wkb, NULL);
    if (OGR_G_CreateFromWkb(bytes, NULL, &geometry, length) == OGRERR_NONE)
        OGR_F_SetGeometryDirectly(feature, geometry);
    (*env)->ReleaseByteArrayElements(env, wkb, bytes, JNI_ABORT);
}

JNIEXPORT jstring JNICALL JNI(OGRSpatialReference_1GetAttrValue)(JNIEnv *env, jclass cls, jstring name)
{
    char *layerName = cString(env, name);
    OGRLayerH named = dataSource == NULL ? NULL : GDALDatasetGetLayerByName(dataSource, layerName);
    OGRSpatialReferenceH srs = named == NULL ? NULL : OGR_L_GetSpatialRef(named);
    CPLFree(layerName);
    return srs == NULL ? NULL : javaString(env, OSRGetName(srs));
}

/* GDAL reads TIGER/Line files but neither writes them nor reports their version. */
JNIEXPORT jint JNICALL JNI(OGRDataSource_1GetVersion)(JNIEnv *env, jclass cls)
{
    return -1;
}
