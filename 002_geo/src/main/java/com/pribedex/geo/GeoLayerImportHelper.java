package com.pribedex.geo;

import java.io.IOException;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Sets up connection to OGR data source for import from geospatial file formats 
 * 
 * @ingroup GeoImport
 *
 */
// ***************************************************************************************** 
// GeoLayerImportHelper - Calls the JNI C++ wrapper C functions to import                 
// Geospatial layers                                                                      
// ****************************************************************************************** 
public  class  GeoLayerImportHelper                                
{
  //Class variables for some special name translation
  static Map<String, String> pindexmap = new HashMap<String, String>();
  static Map<String, String> keywordmap = new HashMap<String, String>();
  static Map<String, String> charsmap = new HashMap<String, String>();
  /**
   * The sequences are static and shared by all instances. NameGenerator reads them but never
   * advances them, so callers move them with the setters.
   */
  static int tblSequence = 0;
  static int colSequence = 0;

  //Instance variables
  boolean                        poDS_;
  boolean                        poLayer_;
  boolean                        poFeatureDefn_;
  /**
   * This must be set before NameGenerator builds a table name, because the file name after the
   * last separator becomes the prefix.
   */
  static String                         lclDataSourceName = null;

  // ------------------------------------------------------------------------  
  /**
   * Setup a connection to the geospatial file format = open up the                    
   * input file and initialize internal private data structures                
   * for further access using calls to SetLayerIndex or SetLayerName      
   * @param  dataSourceName  : full path to the source file
   */
  public void SetDataSourceName( String dataSourceName)
    throws IOException  
  {
    // Any data source opened earlier is closed first, even when the new name turns out to be
    // empty.
    CloseDataSource();

    if (dataSourceName.equals(""))
      throw new IOException("Cannot open layer: "
         + "No data source name set.");
    
    lclDataSourceName = dataSourceName;
    // Register all formats
    TDGeoJNI.OGRRegisterAll();
    // The data source is opened without update, unlike the export side, which passes true.
    poDS_ = TDGeoJNI.OGRSFDriverRegistrar_Open(dataSourceName, false);
    if (! poDS_)
      throw new IOException(
           "OGRSFDriverRegistrar::Open failed for "
           + dataSourceName);

  } 
  // ------------------------------------------------------------------------     
  /**
   * Set the current layer on the data source using the layer index         
   * @param  index      : index of the layer to use (zero based)
   */
  void SetLayerIndex( int index)
    throws IOException  
  {

    if (!poDS_)
      throw new IOException("Cannot open layer: "
         + "Must set data source first.");

    // Get layer identified by specified index
    poLayer_ = TDGeoJNI.poDS_GetLayer(index);
    // After the index check, the layer is looked up again by its name so that SetLayerName also
    // fetches the layer definition.
    if (! poLayer_)
      throw new IOException("Invalid index ("
         + index + ") passed to SetLayerIndex.");

      // set the layer definition
      SetLayerName(TDGeoJNI.poLayer_GetLayerDefn_GetName());  
      return;
  }   
  // ------------------------------------------------------------------------     
  /**
   * Set the current layer on the data source using the layer name
   * @param  layerName    : name of the layer to use
   */
  void SetLayerName( String layerName)
    throws IOException  
  {

    if (layerName.equals(""))
     throw new IOException("Cannot open layer: "
         + "No layer name set.");

    if (! poDS_)
     throw new IOException("Cannot open layer: "
         + "Must set data source first.");

    // Get layer identified by specified name
    poLayer_ = TDGeoJNI.poDS_GetLayerByName(layerName);
    // We don't need to destroy the layer, because it shares the
    // same name scope with the data source, and so it is destroyed
    // with the data source

    if (! poLayer_)
      throw new IOException("GetLayerByName failed for "
      + layerName);

    // Get the layer definition for this layer using the new connection
    poFeatureDefn_ = TDGeoJNI.poLayer_GetLayerDefn();                             
    if (! poFeatureDefn_)
      throw new IOException("OGRLayer::GetLayerDefn failed for layer");

  }   
  // ------------------------------------------------------------------------
  /**
   * Returns the number of layers on the data source 
   *
   * @return the number of layers on the data source 
   */
  public int GetOGRDataSource_GetLayerCount()
  { 
    return TDGeoJNI.GetOGRDataSource_GetLayerCount(); 
  }
  // -----------------------------------------------------------------------------------   
  public boolean GetOGRLayer() 
  { 
    return poLayer_; 
  }
  // -----------------------------------------------------------------------------------   
  public String GetOGRLayer_GetGeometryColumn()
  {
    return TDGeoJNI.GetOGRLayer_GetGeometryColumn(); 
  }
  // -----------------------------------------------------------------------------------   
  public boolean GetOGRFeatureDefn() 
  { 
    return poFeatureDefn_; 
  }
  // -----------------------------------------------------------------------------------   
  public void CloseDataSource()
  { 
    TDGeoJNI.GeoLayerImportHelper_CloseDataSource(); 
  }

  /**
   * Parsing user settings into the keyword, primary index and character
   * replacement maps.
   * @param[in] key     User's keyword settings
   * @param[in] pindex  User's primary index settings
   * @param[in] ch      User's character replacement settings
   */
  void getAllUsrSetting(String key,String pindex,String ch){
    // All three maps are replaced on every call.
    pindexmap = new UserSetting(pindex).getmap();
    keywordmap = new UserSetting(key).getmap();
    charsmap = new UserSetting(ch).getmap();
  }

  /**
   * Consolidated algorithm to translate the table(column) names. 
   * .
   * @param[in] tabColName          the table or column name to translate
   * @param[in] TranslateTableName  true for a table name, false for a column name
   * @return   , String. the translated name
   *           
   */  
  String TranslateFldName(String tabColName, boolean TranslateTableName){
    // the exception handle for unexpected null and "" names by auto-generate a name.
    if(tabColName==null || tabColName.length()==0){
      // A null or empty name gets a generated one of up to 128 characters. For table names this
      // needs lclDataSourceName.
      tabColName = NameGenerator(128,TranslateTableName);
    }
    // Upper-casing comes first, so keyword and character-map keys are matched against the
    // upper-cased, trimmed name. For example, "1st road" with the pair " " to "_" becomes
    // "C1ST_ROAD".
    String convertedName = tabColName.toUpperCase().trim();

    //The rule for column names: if a column name is a keyword, change it to another allowed name before checking any other rules.
    if(keywordmap!=null && keywordmap.containsKey(convertedName)){
      convertedName = keywordmap.get(convertedName);
    }
    
    // The pairs run one after another, so each pair sees the output of the pairs before it.
    if(charsmap!=null){
      Iterator<Map.Entry<String, String>> it = charsmap.entrySet().iterator();
      while(it.hasNext()){
        Map.Entry<String, String> entry = it.next();
        convertedName = subStringReplace(convertedName,entry.getKey(),entry.getValue());
      }
    }

    // A name emptied by the maps is generated again, and it still goes through the digit and
    // length rules.
    if(convertedName == null || convertedName.length()==0){
      convertedName = NameGenerator(128,TranslateTableName);
    }

    //Names starting with numbers get a prefix (TableName: "T"; ColumnName: "C").
    if(convertedName.charAt(0)>='0' && convertedName.charAt(0)<='9'){
      if(TranslateTableName){
        convertedName = "T" + convertedName;
      }else{
        convertedName = "C" + convertedName;
      }
    }
    //Truncate to 128 charactors if the names are too long.
    if(convertedName.length()>128){
      // Truncation comes after the prefix, so the result never exceeds 128 characters.
      convertedName = convertedName.substring(0, 128);
    }
    return convertedName;
  }

  /**
   * Algorithm to create primary indexes. 
   * .
   * @param[in] String,(list of column names). a String to generate primary indexes    
   * @return   , String, a String to indicate the final primary indexes
   * @ref : Parameter_layer
   */
  String GetPindex(String TableName,ArrayList<String> list, ArrayList<String> usrlist)
    throws IOException{
    String rsltpindex="";
    // Table names are matched upper-cased. Tables not in the map use the first column, so usrlist
    // must not be empty.
    String tabName = TableName.toUpperCase();
    // Check if there the table name is in the pindex list
    if(pindexmap!=null&&pindexmap.containsKey(tabName)){
      //init and checking the integer indexing way
      String indexToParser = pindexmap.get(tabName);
      // If the setting is all digits once commas and spaces are removed, each piece is a
      // zero-based position in usrlist. Otherwise each piece is a column name found by exact
      // match. "0, 2" on [A,B,C] yields "A,C".
      boolean IsInteger;
      try {
        new BigInteger(indexToParser.replace(",","").replace(" ",""));
        IsInteger = true;
      } catch (Exception e){
        IsInteger = false;
      }
      //parse indexToParser
      String indexpiece;
      String finalpindex="";
      String[] thepindex = indexToParser.split(",");
      int colindextoinclude;
      for(int p=0;p<thepindex.length;p++){
        indexpiece = thepindex[p];
        if(IsInteger){
          colindextoinclude = Integer.parseInt(indexpiece.trim());
        }else
		{
          //the index of user's index string in the list, which will be a search key for pindex
		  colindextoinclude = usrlist.indexOf(indexpiece.trim());
        }
        // Both lookups share this range check, so an unknown name (-1) and a position that is too
        // large raise the same error.
        if((colindextoinclude<0) || (colindextoinclude > usrlist.size()-1)){
            throw new IOException("Wrong primary index: "+ indexToParser);
        }
        finalpindex = finalpindex + "," + usrlist.get(colindextoinclude);
      }
      // This drops the leading comma.
      rsltpindex = finalpindex.substring(1);
    }else{
      // Not in the list: use the first column
      rsltpindex = usrlist.get(0);
    }
    return rsltpindex;
  }

  // A Name Generator ...
  public static String NameGenerator(int maxChars, boolean isTableName){
    String name;
    //For a standard file seperator
    String fSep = System.getProperty("file.separator");

    // A table name is up to 10 characters of the file name, upper-cased, followed by tblSequence
    // zero-padded to a total of maxChars. For ".../cleveland.shp" with maxChars 128 and sequence
    // 7, the result is "CLEVELAND." followed by 118 digits ending in 7.
    if(isTableName){
      // get the suffix of the file name. For instance, "cleveland.shp" is the suffix of "c:\my\data\cleveland.shp"
      int lastslash = lclDataSourceName.lastIndexOf(fSep);
      String suffix = lclDataSourceName.substring(lastslash+1);
      // only keep the maximum of 10 first charactores of the the file name;
      if(suffix.length()>10) suffix = suffix.substring(0,10);
      // This is reached only when maxChars is 10 or less.
      if(suffix.length()>=maxChars) suffix ="TBL";

      byte applyForString[] = new byte[maxChars - suffix.length()];
      for(int m=0;m<applyForString.length;m++){
        applyForString[m]='0';
      }
      DecimalFormat replacement = new DecimalFormat(new String(applyForString));

      name=suffix.toUpperCase()+replacement.format(tblSequence);
    }              
    else 
    {
      // for column names
      if(maxChars>8) maxChars=8;
      // With maxChars capped at 8, the name gets five digits, so colSequence 7 becomes "COL00007".
      // A sequence wider than the pattern prints in full, e.g. "COL123456". maxChars must be at
      // least 3, or the array size is negative.
      byte applyForString[] = new byte[maxChars - 3];
      for(int m=0;m<applyForString.length;m++){
        applyForString[m]='0';
      }
      DecimalFormat replacement = new DecimalFormat(new String(applyForString));

      name = "COL"+replacement.format(colSequence);
    }
    return name;
  }

  /** 
   * Function used to replace for String charactor replacement when setting name translaton
   * @param[in] src  The string to be replaced
   * @param[in] oldstr  old String charactor
   * @param[in] newstr  new String charactor
   * ----------------------------------------------------
   * "ABlahABABBlah", "AB", "c" = "clahccBlah"
   */
  public static String subStringReplace(String src, String oldstr, String newstr){ 
    // Scanning resumes after each inserted match, so newstr is never rescanned. A null src yields
    // an empty string.
    if(src!=null){
      int count = oldstr.length();
      StringBuffer buf = new StringBuffer(); 
      int n;
      int p;
      for(p = 0; (n = src.indexOf(oldstr, p)) != -1; p = n + count){ 
        buf.append(src.substring(p, n)); 
        buf.append(newstr); 
      } 
      buf.append(src.substring(p)); 
      return buf.toString(); 
    }else{
      return "";
    }
  }


  void setColSequence(int col_sequence){
    colSequence = col_sequence;
  }
  int getColSequence(){
    return colSequence;
  }
  void setTblSequence(int tbl_sequence){
    tblSequence = tbl_sequence;
  }
  int getTblSequence(){
    return tblSequence;
  }
}
