/*
 * Routes the /catalog/ico product endpoints to ICOService and returns the service's BSON Documents
 * as response bodies. Creation and search take free-form request parameters, while attaching,
 * detaching and looking up a file work by id. Each handler makes a single delegating call, so
 * checks and any ICSException come from the service.
 */
package by.draderio.catalog.controller;

import by.draderio.catalog.exception.ICSException;
import by.draderio.catalog.service.impl.ICOService;

import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.bson.Document;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@SecurityRequirement(name= "BearerAuth")
@RestController
@RequestMapping("/catalog/ico")
public class ICOController {

    private final ICOService icoService;

    public ICOController(ICOService icoService) {
        this.icoService = icoService;
    }

    @PostMapping("/product/new")
    public Document createICO(@RequestParam HashMap<String,String> attributes) throws ICSException {
        return icoService.createICO(attributes);
    }

    @PostMapping("/product/added/file")
    public Document addFile(@RequestParam String id, @RequestParam String file_id) throws ICSException, IOException{
        return icoService.addFile(id,file_id);
    }

    @DeleteMapping("/product/removable/{id}")
    public void deleteICOById(@PathVariable String id) throws ICSException {
        icoService.deleteICO(id);
    }

    @DeleteMapping("/product/removable/file/{id}")
    public Document deleteFileById(@PathVariable String id) throws ICSException, IOException {
        return icoService.deleteFile(id);
    }

    @GetMapping("/products")
    public List<Document> getICO(@RequestParam HashMap<String,String> attributes) throws ICSException {
        return icoService.getICOs(attributes);
    }

    @GetMapping("/product/fileId/{id}")
    public String getFileId(@PathVariable String id) throws ICSException, IOException {
        return icoService.getFile(id);

    }
}
