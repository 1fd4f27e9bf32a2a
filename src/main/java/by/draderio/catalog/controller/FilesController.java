/*
 * Exposes file upload, lookup, byte streaming and deletion under /catalog/files, and hands each
 * request to FilesService. Every endpoint is marked in the OpenAPI description as needing the
 * BearerAuth scheme. An upload returns the new id, and that id then drives the other endpoints.
 * getFile returns the stored document with its stream already closed, while streamFile returns the
 * stored bytes. The two ask the service separately, so reading a file's content takes a second
 * request.
 */
package by.draderio.catalog.controller;

import by.draderio.catalog.model.FileDocument;
import by.draderio.catalog.service.impl.FilesService;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.ui.Model;
import org.springframework.util.FileCopyUtils;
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
@RequestMapping("/catalog/files")
public class FilesController {


    private final FilesService filesService;

    public FilesController(FilesService filesService) {
        this.filesService = filesService;

    }

    @RequestMapping(value = "/file/upload",
            consumes = {MediaType.MULTIPART_FORM_DATA_VALUE},
            method = RequestMethod.POST)
    public ResponseEntity<String> uploadFile(@RequestPart String title,
                                             @RequestPart String type,
                                             @RequestPart MultipartFile file)
            throws IOException {
        // The id from the service is sent back as the plain body of a 200 response, for use in the
        // other endpoints' paths.
        String id = filesService.uploadFile(title, type, file);
        return ResponseEntity.ok(id);
    }

    @GetMapping("/file/{id}")
    public FileDocument getFile(@PathVariable String id, Model model) throws Exception {
        FileDocument fileDocument = filesService.getFile(id);
        model.addAttribute("title", fileDocument.getTitle());
        model.addAttribute("type", fileDocument.getType());
        model.addAttribute("url", "/file/stream/" + id);
        // The document's stream is closed before the document is returned, so the content is read
        // only through streamFile. The null check covers documents that come back without a
        // stream.
        if (fileDocument.getStream() != null) { fileDocument.getStream().close();}
        return fileDocument;
    }

    @GetMapping("/file/stream/{id}")
    public void streamFile(@PathVariable String id, HttpServletResponse response) throws Exception {
        InputStream stream = filesService.getFileStream(id);
        // A null stream ends the call without writing anything, which leaves the response body
        // empty.
        if (stream == null) { return;}
        // FileCopyUtils.copy writes all remaining bytes, then closes both the input stream and the
        // servlet output stream.
        FileCopyUtils.copy(stream, response.getOutputStream());

    }

    @DeleteMapping("/file/removable/{id}")
    public void deleteFile(@PathVariable String id) {
        filesService.deleteFile(id);
    }

}
