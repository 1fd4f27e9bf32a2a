/*
 * Handles image upload, retrieval and deletion under /catalog/img through ImagesService. An upload
 * with a title and a multipart file returns the new image id, which the other two endpoints take
 * in their paths. Retrieval returns the image document itself, and deletion answers with an empty
 * 200.
 */
package by.draderio.catalog.controller;

import by.draderio.catalog.model.ImgDocument;
import by.draderio.catalog.service.impl.ImagesService;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.Base64;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@SecurityRequirement(name= "BearerAuth")
@RestController
@RequestMapping("/catalog/img")
public class ImgController {


    private final ImagesService imagesService;

    public ImgController(ImagesService imagesService) {
        this.imagesService = imagesService;

    }

    @RequestMapping(value = "/image/upload",
            consumes = {MediaType.MULTIPART_FORM_DATA_VALUE},
            method = RequestMethod.POST)
    public ResponseEntity<String> uploadImage(@RequestPart String title, @RequestPart MultipartFile file)
            throws IOException {
        String id = imagesService.addImage(title,file);
        // The id from the service is the whole response body.
        return ResponseEntity.ok(id);
    }

    @GetMapping("/image/{id}")
    public ImgDocument getPhoto(@PathVariable String id, Model model) {
        ImgDocument imgDocument = imagesService.getImage(id);
        model.addAttribute("title", imgDocument.getTitle());
        // The stored bytes are encoded as a Base64 string so the image can be held in a text model
        // attribute.
        model.addAttribute("image", Base64.getEncoder().encodeToString(imgDocument.getImage().getData()));
        return imgDocument;
    }
    @DeleteMapping("/image/removable/{id}")
    public ResponseEntity<Void> deleteImage(@PathVariable String id) {
        imagesService.deleteImage(id);
        // ok(null) gives status 200 with no body.
        return ResponseEntity.ok(null);
    }
}
