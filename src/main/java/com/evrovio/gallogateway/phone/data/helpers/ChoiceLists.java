/*
 * Maps short content-type codes to drawable resource IDs and brand codes to Choice objects that
 * hold a label and a numeric id. The constructor fills both maps. The one-argument lookup reads
 * the content map. The two-argument lookup picks a light or dark image through its own if-chain
 * and never touches the map. Unknown content codes give 0 and unknown brand codes give null, so
 * callers must handle both.
 */
package com.evrovio.gallogateway.phone.data.helpers;

import com.evrovio.gallogateway.phone.R;

import java.util.HashMap;

public class ChoiceLists {
	/**
	 * Several codes share one icon: GNL and LINK both map to the chain image, and PPT, PPTX and
	 * PRS all map to the slideshow image.
	 */
	private HashMap<String,Integer> contentType = new HashMap<String,Integer>();
	private HashMap<String,Choice> brandBU;
	
	public ChoiceLists(){
		contentType.put("VID", R.drawable.content_video_camera);
		contentType.put("POS", R.drawable.content_pos_tags);
		contentType.put("FBS", R.drawable.content_facebook);
		contentType.put("PGM", R.drawable.content_program_shapes);	
		contentType.put("TWT", R.drawable.content_twitter);
		contentType.put("GNL", R.drawable.content_chain);
		contentType.put("LINK", R.drawable.content_chain);
		contentType.put("PPT", R.drawable.content_presentation_slideshow);
		contentType.put("PPTX", R.drawable.content_presentation_slideshow);
		contentType.put("PDF", R.drawable.content_pdf);
		contentType.put("WMN", R.drawable.content_paper_pencil);
		contentType.put("PRS", R.drawable.content_presentation_slideshow);
		contentType.put("AUD", R.drawable.content_audio_speaker);
		contentType.put("VIS", R.drawable.content_brand_visual_eye);
		contentType.put("ONS", R.drawable.content_one_sheet);
		
		brandBU = new HashMap<String,Choice>();
		brandBU.put("POP", new Choice("POP","Popular",1));
		brandBU.put("PRE", new Choice("PRE","Premium",2));
		brandBU.put("VAL",new Choice("VAL","Value",3));
	}
	/**
	 * Returns 0 for a code not in the map, for example "DOC". A null key also gives 0, because
	 * HashMap accepts null in containsKey.
	 */
	public int getContentImage(String key){
		return contentType.containsKey(key)? contentType.get(key).intValue() : 0;
	}
	/**
	 * This code list is kept apart from the constructor's map, so a new code must be added in both
	 * places. Key must not be null, since equals is called on it. For example, "PPTX" with
	 * highlight true returns the dark slideshow image, and an unlisted code returns 0.
	 */
	public int getContentImage(String key, boolean highlight){
		// Each content type has a light and a dark image
		if( key.equals("VID")){
			return (highlight) ? R.drawable.content_dark_video_camera : R.drawable.content_video_camera;
		}
		else if( key.equals("POS")){
			return (highlight) ? R.drawable.content_dark_pos_tags: R.drawable.content_pos_tags;
		}
		else if( key.equals("FBS")){
			return (highlight) ? R.drawable.content_dark_facebook: R.drawable.content_facebook;
		}
		else if( key.equals("PGM")){
			return (highlight) ? R.drawable.content_dark_program_shapes: R.drawable.content_program_shapes;	
		}
		else if( key.equals("TWT")){
			return (highlight) ? R.drawable.content_dark_twitter: R.drawable.content_twitter;
		}
		else if( key.equals("GNL") || key.equals("LINK")){
			return (highlight) ? R.drawable.content_dark_chain: R.drawable.content_chain;
		}
		else if( key.equals("PPT") || key.equals("PPTX") || key.equals("PRS")){
			return(highlight) ? R.drawable.content_dark_presentation_slideshow : R.drawable.content_presentation_slideshow;
		}
		else if( key.equals("PDF")){
			return(highlight) ? R.drawable.content_dark_pdf : R.drawable.content_pdf;
		}
		else if( key.equals("WMN")){
			return (highlight) ? R.drawable.content_dark_paper_pencil : R.drawable.content_paper_pencil;
		}
		else if( key.equals("AUD")){
			return (highlight) ? R.drawable.content_dark_audio_speaker : R.drawable.content_audio_speaker;
		}
		else if( key.equals("VIS")){
			return (highlight) ? R.drawable.content_dark_brand_visual_eye : R.drawable.content_brand_visual_eye;
		}
		else if( key.equals("ONS")){
			return (highlight) ? R.drawable.content_dark_one_sheet : R.drawable.content_one_sheet;
		}	
		return 0;
	}
	public Choice getBrandBUChoice(String key){
		return brandBU.containsKey(key)? brandBU.get(key) : null;
	}
	
	/**
	 * Choice is an inner class, so each instance keeps a reference to its ChoiceLists. The
	 * constructor never sets image, so it stays null unless assigned.
	 */
	public class Choice{
		public String key;
		public String value;
		public long id;
		public Integer image;
		
		public Choice(String key, String value, long id){
			this.key = key;
			this.value = value;
			this.id = id;
		}
	}
	
}
